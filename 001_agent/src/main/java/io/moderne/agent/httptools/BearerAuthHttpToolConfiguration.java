package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import org.jspecify.annotations.Nullable;

/**
 * A tool that may be reached with a bearer token.
 */
public interface BearerAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getBearerToken();

    default boolean hasBearerAuthToken() {
        String token = getBearerToken();
        return token != null && !token.isBlank();
    }

    /**
     * The Authorization header value: "Bearer " and the token.
     */
    default String createBearerAuthHeader() {
        return "Bearer " + getBearerToken();
    }
}
