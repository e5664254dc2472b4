/*
 * Holds the HTTP tool settings for a Python package index. The index URL can be rendered with
 * basic-auth credentials embedded when some are configured.
 */
package io.moderne.agent.packagemanagement.pip;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@NoArgsConstructor
public class PypiConfiguration extends GenericHttpToolConfiguration {
    public PypiConfiguration(
            @NotNull(message = "URL must be provided") URL url,
            @Nullable String username,
            @Nullable String password,
            @Nullable ProxyConfig proxy,
            boolean valid,
            boolean skipSsl,
            boolean skipValidateConnectivity
    ) {
        super(url, username, password, null, proxy, valid, skipSsl, skipValidateConnectivity);
    }

    /**
     * Returns the configured URL as text. Credentials are added through the parent's
     * addBasicAuthToURL only when hasBasicAuthCredentials reports them; otherwise the bare URL is
     * returned.
     */
    public String determineIndexUrlWithAuth() {
        if (hasBasicAuthCredentials()) {
            return addBasicAuthToURL(getUrl().toString());
        }
        return getUrl().toString();
    }
}
