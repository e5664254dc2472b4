package io.moderne.agent.httptools;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Any HTTP tool reached through the agent, bound from moderne.agent.httpTool. Requests to it get
 * basic authentication when a username and password are set, and a bearer token when one is set.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GenericHttpToolConfiguration implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    @NotNull(message = "URL must be provided")
    @ValidURL
    URL url;

    /**
     * Credentials are transient and left out of toString, keeping them out of Java serialization
     * and log output.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;
    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable ProxyConfig proxy;

    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;

    /**
     * Puts this tool's username and password, percent-encoded, as user info into an absolute
     * URL, e.g. "https://host/simple" becomes "https://user:secret@host/simple". Without
     * credentials the URL is returned unchanged.
     */
    public String addBasicAuthToURL(String url) {
        if (!hasBasicAuthCredentials()) {
            return url;
        }
        int authorityStart = url.indexOf("://");
        if (authorityStart < 0) {
            throw new IllegalArgumentException("Not an absolute URL: " + url);
        }
        authorityStart += 3;
        return url.substring(0, authorityStart) +
               encodeUserInfo(getUsername()) + ":" + encodeUserInfo(getPassword()) + "@" +
               url.substring(authorityStart);
    }

    private static String encodeUserInfo(@Nullable String value) {
        // URLEncoder does form encoding, where a space becomes "+"; user info needs "%20"
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
