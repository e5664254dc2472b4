package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ListUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class BitbucketConfiguration implements ScmConfiguration {
    /**
     * Typically the https URL of the Bitbucket server
     */
    @NotNull(message = "Bitbucket URL must be provided")
    @ValidURL
    URL url;

    @Override
    public List<URL> getAlternateUrls() {
        try {
            // Add in alternate URL for SSH clones
            if (ssh != null) {
                return ListUtils.concat(alternateUrls, new URL("ssh", url.getHost(), ssh.getPort(), ""))
                        .stream().distinct()
                        .collect(Collectors.toList());
            }
            return ListUtils.concat(alternateUrls, new URL("ssh", url.getHost(), 7999, ""))
                    .stream().distinct()
                    .collect(Collectors.toList());
        } catch (MalformedURLException e) {
            // Reached when the ssh URL cannot be built, such as when the JVM has no handler for
            // the ssh protocol. A null list becomes empty, so this never returns null.
            return alternateUrls == null ? Collections.emptyList() : alternateUrls;
        }
    }

    /**
     * Optional list of additional urls that point to the same host or set of associated hosts
     */
    @Nullable
    List<URL> alternateUrls;

    @Override
    public RepositoryScmType getScmType() {
        return RepositoryScmType.BITBUCKET;
    }

    /**
     * Any configuration needed to talk to a proxy to get to Bitbucket
     */
    @Nullable
    ProxyConfig proxy;

    /**
     * Bitbucket private key
     */
    @ToString.Exclude
    @NotEmpty(message = "Bitbucket privateKey must be provided")
    transient String privateKey;

    /**
     * SSH configuration used to clone repositories.
     */
    @Nullable
    SshConfiguration ssh;

    /**
     * Skip SSL certificate validation.
     */
    boolean skipSsl;

    /**
     * true when the configuration is validated already during configuration setup.
     */
    boolean valid;

    /**
     * Whether Moderne Platform should skip prerequisite checks before configuring Moderne Agent with the SCM information.
     */
    boolean skipValidateConnectivity;

}
