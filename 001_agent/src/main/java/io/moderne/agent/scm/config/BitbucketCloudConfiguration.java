package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class BitbucketCloudConfiguration implements ScmConfiguration {

    /**
     * @return Bitbucket Cloud URL. This is not configurable.
     */
    @Override
    public URL getUrl() {
        try {
            return URI.create("https://bitbucket.org").toURL();
        } catch (MalformedURLException e) {
            // The URL is a fixed literal, so the checked exception is wrapped rather than declared
            // on getUrl.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.BITBUCKET_CLOUD;
    }

    /**
     * This class declares no ssh field, so SSH settings are never available here and callers must
     * handle null.
     */
    @Override
    public @Nullable SshConfiguration getSsh() {
        return null;
    }

    /**
     * OAuth configuration
     */
    BitbucketOauthConfiguration oauth;

    /**
     * Proxy configuration.
     */
    @Nullable
    ProxyConfig proxy;

    /**
     * true when the configuration is validated already during configuration setup.
     */
    boolean valid;

    /**
     * Whether Moderne Platform should skip prerequisite checks before configuring Moderne Agent with the SCM information.
     */
    boolean skipValidateConnectivity;
}
