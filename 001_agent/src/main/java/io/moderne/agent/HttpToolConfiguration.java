/*
 * Describes a tool that is reached over HTTP by its URL, proxy and flags, and matches request URIs
 * back to the tool that serves them. Each URI is parsed by an ANTLR URL grammar into a Resource
 * holding scheme, host, port and path. Default ports and extra slashes are normalized so that
 * equivalent URLs compare equal. validate records whether the host resolves through DNS, while
 * checkConnectivity and canConnectToUrl make a real GET, optionally through a proxy, and report
 * failures into a Bean Validation context. findOrigin scans groups of tools and picks the one
 * whose primary or alternate URL has the longest path prefix of the URI on the same host or a
 * parent domain.
 */
package io.moderne.agent;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.internal.grammar.UrlBaseVisitor;
import io.moderne.agent.internal.grammar.UrlLexer;
import io.moderne.agent.internal.grammar.UrlParser;

import jakarta.validation.ConstraintValidatorContext;

import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.jspecify.annotations.Nullable;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

public interface HttpToolConfiguration {
    /**
     * Only checks that the host resolves; whether it answers over HTTP is left to
     * checkConnectivity.
     */
    default void validate() {
        setValid(validateUrl(getUrl()));
    }

    void setValid(boolean valid);

    default boolean isSkipSsl() {
        return false;
    }

    default boolean isSkipValidateConnectivity() {
        return false;
    }

    URL getUrl();

    ProxyConfig getProxy();

    default String getApiUrl() {
        URL url = getUrl();
        return url.getHost() +
                (url.getPort() != -1 &&
                        !(url.getPort() == 80 && url.getProtocol().equalsIgnoreCase("http")) &&
                        !(url.getPort() == 443 && url.getProtocol().equalsIgnoreCase("https"))
                        ? ":" + url.getPort() : "") +
                (url.getPath().isBlank() ? "" : url.getPath());
    }

    default List<URL> getAlternateUrls() {
        return Collections.emptyList();
    }

    /**
     * Tests origin equality against the primary URL first, then against each alternate URL. A
     * resource under a deeper path does not match, because equalsOrigin needs equal paths.
     */
    default boolean isResource(String resourceId) {
        Resource match = Resource.create(resourceId);
        return match.equalsOrigin(Resource.create(getUrl().toString())) || getAlternateUrls().stream()
                .map(URL::toString)
                .map(Resource::create)
                .anyMatch(match::equalsOrigin);
    }

    /**
     * Any exception or error during lookup, such as an unknown host, gives false instead of
     * propagating.
     */
    static boolean validateUrl(URL url) {
        try {
            // resolve the host via DNS; any failure marks the URL as invalid
            InetAddress address = InetAddress.getByName(url.getHost());
            if (null == address.getHostName()) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Whether the primary URL answers an HTTP request now.
     *
     * @param context           receives the reason when the URL cannot be reached; may be null
     * @param webClientBuilder  a builder already set up with this tool's proxy and SSL settings
     */
    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        return canConnectToUrl(getUrl(), null, context, webClientBuilder);
    }

    /**
     * Sends a GET to the URL and gives true once any response arrives, whatever its status, as
     * the server has answered. A failure to connect, a TLS failure or no answer within 30 seconds
     * gives false, and the reason is added to the context as a constraint violation.
     *
     * @param proxy an HTTP proxy to go through, or null to use the builder's connector as is
     */
    static Mono<Boolean> canConnectToUrl(URL url, @Nullable ProxyConfig proxy, @Nullable ConstraintValidatorContext context,
                                         WebClient.Builder webClientBuilder) {
        // Cloned so that installing a proxy connector does not change the caller's shared builder.
        WebClient.Builder builder = webClientBuilder.clone();
        if (proxy != null) {
            builder.clientConnector(new ReactorClientHttpConnector(HttpClient.create()
                    .proxy(p -> p.type(ProxyProvider.Proxy.HTTP)
                            .host(proxy.getHost())
                            .port(proxy.getPort()))));
        }
        // Deferred so the URI conversion and the request run on each subscription. A
        // URISyntaxException becomes an error signal and is handled below like any connection
        // failure.
        return Mono.defer(() -> {
                    try {
                        // Any status counts as reachable; releasing the body frees the connection
                        // before true is emitted.
                        return builder.build()
                                .get()
                                .uri(url.toURI())
                                .exchangeToMono(response -> response.releaseBody().thenReturn(true));
                    } catch (URISyntaxException e) {
                        return Mono.error(e);
                    }
                })
                .timeout(Duration.ofSeconds(30))
                .onErrorResume(t -> {
                    // Without a context the failure is reported only as false.
                    if (context != null) {
                        // Replaces the validator's default message with the specific connection
                        // error.
                        context.disableDefaultConstraintViolation();
                        String reason = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                        // braces, dollar signs and backslashes would otherwise be read as
                        // message template syntax
                        context.buildConstraintViolationWithTemplate(
                                        ("Cannot connect to " + url + ": " + reason).replaceAll("([\\\\{}$])", "\\\\$1"))
                                .addConstraintViolation();
                    }
                    return Mono.just(false);
                });
    }

    /**
     * Returns null when no tool matches or when every collection is null or empty. On a tie the
     * earlier tool is kept, since Resource.findOrigin replaces the best match only with a strictly
     * longer path.
     */
    @SafeVarargs
    static @Nullable HttpToolConfiguration findOrigin(String uri, Collection<? extends HttpToolConfiguration>... toolConfigurations) {
        Resource test = Resource.create(uri);
        HttpToolConfiguration bestMatchingTool = null;
        Resource bestMatch = null;

        for (Collection<? extends HttpToolConfiguration> tools : toolConfigurations) {
            if (tools != null) {
                for (HttpToolConfiguration tool : tools) {
                    // Kept so that a reference comparison can tell whether this tool's primary or
                    // alternate URLs produced the new best match; if they did not, the earlier
                    // tool stays selected.
                    Resource priorBest = bestMatch;
                    bestMatch = test.findOrigin(
                            Resource.create(tool.getUrl()),
                            bestMatch
                    );
                    for (URL alternateUrl : tool.getAlternateUrls()) {
                        bestMatch = test.findOrigin(
                                Resource.create(alternateUrl),
                                bestMatch
                        );
                    }
                    if (bestMatch != null && priorBest != bestMatch) {
                        bestMatchingTool = tool;
                    }
                }
            }
        }

        return bestMatchingTool;
    }

    /**
     * Parsed form of a URL used for origin comparisons. create fills in its fields, and any part
     * the URL lacks keeps the default set there.
     */
    @Slf4j
    @AllArgsConstructor
    class Resource {
        private @Nullable String scheme;
        private String host;
        private @Nullable Integer port;
        private String path;

        public boolean equalsOrigin(Resource resource) {
            return host.equals(resource.host) && Objects.equals(port, resource.port) &&
                    path.equals(resource.path) &&
                    (port == null || scheme == null || resource.scheme == null || scheme.equals(resource.scheme));
        }

        /**
         * Accepts origin when this host is the origin host or a subdomain of it, the ports match,
         * and the path starts with the origin path as a plain string prefix. Among candidates the
         * longest origin path wins. Example: testing h/api/v1 with best h/api (length 4) against
         * origin h/api/v1 (length 7) gives the latter.
         */
        public @Nullable Resource findOrigin(Resource origin, @Nullable Resource bestMatch) {
            if (equalsOrSubdomain(host, origin.host) && Objects.equals(port, origin.port)
                    && path.startsWith(origin.path) &&
                    (bestMatch == null || bestMatch.path.length() < origin.path.length())) {
                return origin;
            }
            return bestMatch;
        }

        /**
         * Compares dot-separated labels from the right. For a.b.com against b.com there are 3
         * labels against 2, and the last two of test equal b and com, so the result is true.
         */
        static boolean equalsOrSubdomain(String test, String host) {
            if (test.equals(host)) {
                return true;
            }

            String[] testParts = test.split("\\.");
            String[] hostParts = host.split("\\.");
            if (testParts.length <= hostParts.length) {
                // can't be a subdomain if it's not longer
                return false;
            }

            for (int i = 0; i < hostParts.length; i++) {
                if (!testParts[(testParts.length - hostParts.length) + i].equals(hostParts[i])) {
                    return false;
                }
            }
            return true;
        }

        public static Resource create(URL url) {
            return create(url.toString());
        }

        /**
         * Syntax errors are logged as warnings and never thrown, so a malformed string still
         * yields a Resource built from whatever the parser recovered.
         */
        public static Resource create(String origin) {
            UrlParser parser = new UrlParser(new CommonTokenStream(new UrlLexer(CharStreams.fromString(origin))));
            parser.removeErrorListeners();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                    log.warn("Unparseable origin %s at position %d: %s".formatted(origin, charPositionInLine, msg));
                }
            });

            // Defaults for parts the URL lacks: no scheme, an empty host, no port and an empty
            // path.
            Resource parsedUrl = new Resource(null, "", null, "");
            new UrlBaseVisitor<Void>() {
                @Override
                public Void visitScheme(UrlParser.SchemeContext ctx) {
                    parsedUrl.scheme = ctx.getText();
                    return null;
                }

                @Override
                public Void visitHost(UrlParser.HostContext ctx) {
                    parsedUrl.host = ctx.getText();
                    return null;
                }

                @Override
                public Void visitPort(UrlParser.PortContext ctx) {
                    // Checked against the scheme recorded so far. A scheme's own default port, or
                    // 80, 443 or 22 when there is no scheme, is dropped, so h:443 and h compare
                    // equal.
                    parsedUrl.port = Integer.parseInt(ctx.getText());

                    // for scheme-specific default ports, generalize as if not specified
                    if ("http".equals(parsedUrl.scheme) && parsedUrl.port == 80) {
                        parsedUrl.port = null;
                    } else if ("https".equals(parsedUrl.scheme) && parsedUrl.port == 443) {
                        parsedUrl.port = null;
                    } else if (parsedUrl.scheme == null && (parsedUrl.port == 80 || parsedUrl.port == 443 || parsedUrl.port == 22)) {
                        parsedUrl.port = null;
                    }
                    return null;
                }

                @Override
                public Void visitPath(UrlParser.PathContext ctx) {
                    // collapse multiple slashes into single and drop a trailing slash
                    parsedUrl.path = ctx.getText().replaceAll("//+", "/").replaceAll("/$", "");
                    return null;
                }
            }.visitUrl(parser.url());

            return parsedUrl;
        }
    }
}
