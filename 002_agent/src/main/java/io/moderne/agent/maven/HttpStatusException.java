package io.moderne.agent.maven;

import lombok.Getter;

/**
 * An error status answered by the origin repository.
 */
@Getter
public class HttpStatusException extends RuntimeException {
    private final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }

    /**
     * Client errors that will answer the same on the next try. Request timeouts and rate limits
     * are transient, so they are not remembered.
     */
    public boolean isCacheableClientError() {
        return statusCode >= 400 && statusCode < 500 && statusCode != 408 && statusCode != 429;
    }
}
