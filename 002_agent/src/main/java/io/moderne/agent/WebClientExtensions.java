/*
 * Builds Reactor Netty HTTP clients for the agent's WebClients and for its gateway connection.
 * Every client derives from one static HttpClient that runs on a shared connection pool and event
 * loop. configureHttpClient layers redirects, an HTTP proxy and TLS settings on top, and picks up
 * a client certificate from JAVA_HOME when one exists. The fluent Builder collects options and
 * applies them in build to a clone of the Spring WebClient.Builder, and forTool fills that Builder
 * from a tool configuration.
 */
package io.moderne.agent;

import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.resources.LoopResources;
import reactor.netty.transport.ProxyProvider;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Slf4j
public class WebClientExtensions {
    /**
     * A single pool shared by every client built here: up to 10000 requests may wait for a
     * connection, idle connections close after 20 seconds, any connection is retired after 60
     * seconds, and pool metrics are published.
     */
    private static final ConnectionProvider connectionProvider = ConnectionProvider.builder("AgentWebClientProvider")
            .metrics(true)
            .pendingAcquireMaxCount(10000)
            .maxIdleTime(Duration.ofSeconds(20))
            .maxLifeTime(Duration.ofSeconds(60))
            .build();

    /**
     * Runs on its own event-loop group named reactor-webclient. HttpClient configuration methods
     * return new instances, so this base client is never changed.
     */
    private static final HttpClient httpClient = HttpClient.create(connectionProvider)
            .runOn(LoopResources.create("reactor-webclient"));

    private WebClientExtensions() {
    }

    /**
     * followRedirect comes from the caller, not from the config, and a proxy is applied only when
     * the config has one.
     */
    public static WebClient.Builder forTool(WebClient.Builder webClientBuilder, HttpToolConfiguration config, boolean followRedirect) {
        Builder webClientExtensionsBuilder = more(webClientBuilder)
                .skipSsl(config.isSkipSsl())
                .followRedirect(followRedirect);

        if (config.getProxy() != null) {
            webClientExtensionsBuilder = webClientExtensionsBuilder
                    .proxy(config.getProxy().getHost(), config.getProxy().getPort());
        }

        return webClientExtensionsBuilder.build();
    }

    public static Builder more(WebClient.Builder webClientBuilder) {
        return new Builder(webClientBuilder);
    }

    /**
     * Extensions for WebClient.Builder to simplify the configuration of the `reactor-http` client associated with it.
     */
    @RequiredArgsConstructor
    public static class Builder {

        private final WebClient.Builder webClientBuilder;
        private boolean skipSsl;

        /**
         * A proxy is applied by configureHttpClient only when both the host and the port are
         * non-null.
         */
        private String proxyHost;

        private Integer proxyPort;


        /**
         * A null or blank name leaves wire logging off.
         */
        @Nullable
        private String wireTapName;
        @Nullable
        private Duration connectTimeout;

        @Nullable
        private Duration responseTimeout;
        private boolean followRedirect;

        /**
         * Turn off SSL validation.
         *
         * @param skipSsl Whether to skip SSL validation.
         * @return The builder for chaining.
         */
        public Builder skipSsl(boolean skipSsl) {
            this.skipSsl = skipSsl;
            return this;
        }

        public Builder addWireTap(@Nullable String wireTapName) {
            this.wireTapName = wireTapName;
            return this;
        }

        public Builder followRedirect(boolean followRedirects) {
            this.followRedirect = followRedirects;
            return this;
        }

        public Builder proxy(String host, Integer port) {
            this.proxyHost = host;
            this.proxyPort = port;
            return this;
        }

        public Builder connectTimeout(@Nullable Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder responseTimeout(@Nullable Duration responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        public WebClient.Builder build() {
            HttpClient configuredHttpClient;
            try {
                // skipSsl is passed both as the validation flag and as useSslContext. A custom SSL
                // context is therefore applied only when validation is skipped or a client key
                // store is found; otherwise Reactor Netty's defaults apply.
                configuredHttpClient = configureHttpClient(followRedirect, skipSsl, skipSsl, proxyHost, proxyPort);
                if (connectTimeout != null) {
                    // The cast to int milliseconds wraps for durations longer than
                    // Integer.MAX_VALUE milliseconds, about 24.8 days.
                    configuredHttpClient = configuredHttpClient.option(
                            ChannelOption.CONNECT_TIMEOUT_MILLIS,
                            (int) connectTimeout.toMillis()
                    );
                }

                if (responseTimeout != null) {
                    configuredHttpClient = configuredHttpClient.responseTimeout(responseTimeout);
                }

                if (wireTapName != null && !wireTapName.isBlank()) {
                    configuredHttpClient = configuredHttpClient.wiretap(wireTapName, LogLevel.INFO, AdvancedByteBufFormat.TEXTUAL);
                }

                // The clone is configured, so the injected builder stays unchanged and can be
                // reused for other clients.
                return webClientBuilder.clone()
                        .clientConnector(new ReactorClientHttpConnector(configuredHttpClient));
            } catch (KeyStoreException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A new SSL context is built on every call, even when it ends up not being applied. When
     * skipSsl is true, certificates are accepted without validation, but this takes effect only if
     * the context is applied.
     */
    public static HttpClient configureHttpClient(boolean followRedirect, boolean skipSsl, boolean useSslContext, @Nullable String proxyHost, @Nullable Integer proxyPort) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        SslContextBuilder sslContextBuilder = SslContextBuilder.forClient();
        if (skipSsl) {
            sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        }
        // Use a client keystore from JAVA_HOME, if there is one
        String javaHome = System.getenv("JAVA_HOME");
        // Looks for the key store at JAVA_HOME/lib/security/client_keystore.p12 and reads it with
        // the platform's default key store type. One fixed password unlocks both the store and its
        // key. Without JAVA_HOME or that file, no client certificate is configured.
        if (javaHome != null) {
            char[] password = "changeit".toCharArray();
            String clientKeyStore = javaHome + "/lib/security/client_keystore.p12";
            if (new File(clientKeyStore).exists()) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try(FileInputStream fis = new FileInputStream(clientKeyStore)) {
                    keyStore.load(fis, password);
                }
                catch (CertificateException | NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, password);

                sslContextBuilder.keyManager(keyManagerFactory);
                // The client certificate is only presented when the SSL context is applied.
                useSslContext = true;
            }
        }
        SslContext sslContext = sslContextBuilder.build();

        // Starts from the shared base client, so the pool and the event loop are reused.
        HttpClient configuredHttpClient = httpClient.followRedirect(followRedirect);

        // A proxy needs both a host and a port; if either is null, connections go direct.
        if (proxyHost != null && proxyPort != null) {
            configuredHttpClient = configuredHttpClient.proxy(proxy -> proxy
                    .type(ProxyProvider.Proxy.HTTP)
                    .host(proxyHost)
                    .port(proxyPort));
        }

        if (useSslContext) {
            configuredHttpClient = configuredHttpClient.secure(t -> t.sslContext(sslContext));
        }

        return configuredHttpClient;
    }
}
