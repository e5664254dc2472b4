package io.moderne.agent.ast;

import java.net.URI;
import java.time.ZonedDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Asks for the artifacts of one repository modified in a window. Either bound may be null.
 */
public record AstSyncRequest(URI repository,
                             @Nullable ZonedDateTime modifiedSince,
                             @Nullable ZonedDateTime modifiedBefore) {
    public URI getRepository() {
        return repository;
    }
}
