package io.moderne.agent.ast;

import java.net.URI;

import lombok.Value;

/**
 * One artifact in an artifact repository, identified by the repository's URI and the artifact's
 * location within it.
 */
@Value
public class AstArtifact {
    URI repository;
    String location;

    /**
     * Last modified time in epoch milliseconds.
     */
    long timestamp;
}
