package io.moderne.agent.ast;

import io.moderne.RepositoryInput;

import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * What an artifact's scm.properties says about the repository it was built from.
 */
@Value
public class DescribeAstArtifactResponse {
    RepositoryInput repositoryInput;

    @Nullable
    String cloneUrl;

    String changeset;

    @Nullable
    String buildId;

    @Nullable
    Long weight;

    @Nullable
    Long maxFragmentWeight;

    @Nullable
    String buildPluginName;

    @Nullable
    String buildPluginVersion;

    @Nullable
    Long lineCount;

    Set<String> committers;
}
