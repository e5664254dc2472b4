// Stand-in for the maker's PackageSource (org.openrewrite.remote), written from its callers.
package org.openrewrite.remote;

import java.net.URL;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A NuGet package source: a local folder (file: URL) or an HTTP feed, with optional credentials
 * and proxy, and whether TLS certificates and host names go unchecked.
 */
@Value
public class PackageSource {
    URL source;
    @Nullable
    Credential credential;
    @Nullable
    ProxyConfig proxyConfig;
    boolean skipSsl;

    @Value
    public static class Credential {
        @Nullable
        String username;
        @Nullable
        String password;
    }

    @Value
    public static class ProxyConfig {
        @Nullable
        String host;
        @Nullable
        Integer port;
    }
}
