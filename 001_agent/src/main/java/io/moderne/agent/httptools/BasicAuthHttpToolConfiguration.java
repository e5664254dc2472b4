package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * A tool that may be reached with HTTP basic authentication.
 */
public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    /**
     * Both a username and a password are needed.
     */
    default boolean hasBasicAuthCredentials() {
        return getUsername() != null && getPassword() != null;
    }

    /**
     * The Authorization header value: "Basic " and the Base64 of "username:password" in UTF-8.
     */
    default String createEncodedBasicAuthHeader() {
        String credentials = getUsername() + ":" + getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
