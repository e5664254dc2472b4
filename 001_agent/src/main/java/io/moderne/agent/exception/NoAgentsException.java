package io.moderne.agent.exception;

import org.jspecify.annotations.Nullable;

/**
 * No connected agent can serve a request, either at all or for a particular origin.
 */
public class NoAgentsException extends RuntimeException {
    public NoAgentsException() {
        this(null);
    }

    public NoAgentsException(@Nullable String origin) {
        super(origin == null ? "No agents available" : "No agents available for " + origin);
    }
}
