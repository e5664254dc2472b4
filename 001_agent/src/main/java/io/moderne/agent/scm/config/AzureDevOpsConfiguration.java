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
public class AzureDevOpsConfiguration implements ScmConfiguration {

    /**
     * @return Azure DevOps URL. This is not configurable.
     */
    @Override
    public URL getUrl() {
        try {
            return URI.create("https://dev.azure.com").toURL();
        } catch (MalformedURLException e) {
            // The URL is a fixed literal, so the checked exception is wrapped instead of being
            // declared on getUrl.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.AZURE_DEVOPS;
    }

    /**
     * Service principal credentials.
     */
    AzureDevOpsOauthConfiguration oauth;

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
     * SSH configuration for git clone.
     */
    @Nullable
    SshConfiguration ssh;

    /**
     * Whether Moderne Platform should skip prerequisite checks before configuring Moderne Agent with the SCM information.
     */
    boolean skipValidateConnectivity;
}
