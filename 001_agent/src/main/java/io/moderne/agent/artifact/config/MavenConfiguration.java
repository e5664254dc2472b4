package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Setter
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class MavenConfiguration implements BasicAuthHttpToolConfiguration {
    @NotNull(message = "Maven URL must be provided")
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

    @Nullable ProxyConfig proxy;

    /**
     * The path that specifies the local Maven repository directory.
     * Defaults to ${user.home}/.moderne-maven.
     */
    @Nullable String localRepository;

    /**
     * Set by validate(). It stays false until then, since boolean fields default to false.
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    boolean valid;

    @Override
    public boolean isSkipSsl() {
        return skipSsl;
    }

    boolean skipSsl;

    @Override
    public boolean isSkipValidateConnectivity() {
        return skipValidateConnectivity;
    }

    boolean skipValidateConnectivity;

    /**
     * Whether released versions are enabled. Defaults to true when unset.
     */
    @Nullable Boolean releases;

    /**
     * Whether snapshot versions are enabled. Defaults to true when unset.
     */
    @Nullable Boolean snapshots;

    /**
     * Whether to include this repository as a source from which
     * to publish AST artifacts.
     */
    @Nullable Boolean astSource;

    /**
     * Whether to include this repository as a source from which
     * to publish recipe artifacts.
     */
    @Nullable Boolean recipeSource;

    /**
     * When unset, this falls back to a directory under user.home. A relative setting resolves
     * against the working directory.
     */
    public Path getLocalRepository() {
        return localRepository == null ?
                Paths.get(System.getProperty("user.home")).resolve(".moderne-maven") :
                Paths.get(localRepository);
    }

    /**
     * Whether a local repository was set, rather than falling back to the default directory.
     */
    public boolean hasExplicitLocalRepository() {
        return localRepository != null;
    }

    /**
     * Null means enabled; only an explicit false disables it. The three getters below follow the
     * same rule.
     */
    public Boolean getReleases() {
        return releases == null || releases;
    }

    public Boolean getSnapshots() {
        return snapshots == null || snapshots;
    }

    public boolean isAstSource() {
        return astSource == null || astSource;
    }

    public boolean isRecipeSource() {
        return recipeSource == null || recipeSource;
    }

    /**
     * A URL that cannot be converted to a URI fails here with an unchecked exception.
     */
    public URI getUri() {
        try {
            return this.url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
