package io.moderne.agent.recipevalidate;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A Jenkins server, bound from moderne.agent.jenkins. Requests to it are authenticated as
 * username with the API token, or with the password when no token is given.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class JenkinsConfiguration implements HttpToolConfiguration {
    @NotNull(message = "Jenkins URL must be provided")
    @ValidURL
    URL url;

    /**
     * Credentials are transient and left out of toString, keeping them out of Java serialization
     * and log output.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String apiToken;
    @ToString.Exclude
    transient @Nullable String password;

    @Nullable ProxyConfig proxy;

    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;
}
