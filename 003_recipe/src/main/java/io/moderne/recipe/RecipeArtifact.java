/*
 * Immutable value holding a recipe artifact's coordinates, snapshot details and repository URL,
 * built via Lombok's builder or all-args constructor.
 */
package io.moderne.recipe;

import java.time.OffsetDateTime;

@lombok.Value
@lombok.Builder
@lombok.AllArgsConstructor
public class RecipeArtifact {
    String groupId;
    String artifactId;
    String version;

    /**
     * A snapshot version with timestamp. For example, "2.8.0-20220404.024240-133".
     */
    String datedSnapshotVersion;

    String repositoryUrl;

    OffsetDateTime snapshotTime;
}
