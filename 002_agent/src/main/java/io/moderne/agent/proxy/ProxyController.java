/*
 * Forwards an HTTP request that arrives as a stream of data buffers to a configured tool, and
 * returns the upstream response along with its metadata. parseRequest decodes the first buffer
 * into request metadata and passes the remaining buffers on as the body. makeWebClientCall finds
 * the tool that matches the metadata URI, builds one WebClient per tool on first use and caches
 * it, then follows redirects through makeWebClientCallRecursive. Subclasses provide the transport
 * and must let parseRequest fill the AtomicReference before makeWebClientCall reads it.
 */
package io.moderne.agent.proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.Agent;
import io.moderne.agent.AgentController;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.ToolSchemeFilterFunction;
import io.moderne.agent.WebClientExtensions;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.moderne.agent.recipevalidate.JenkinsAuthenticationExchangeFilterFunction;
import io.moderne.agent.scm.bitbucket.cloud.oauth.BitbucketCloudOauthExchangeFilterFunction;
import io.moderne.agent.scm.bitbucket.cloud.oauth.BitbucketCloudOauthRequestModifier;
import io.moderne.agent.scm.bitbucket.oauth.BitbucketOauthExchangeFilterFunction;
import io.moderne.agent.scm.bitbucket.oauth.BitbucketOauthFormHttpMessageWriter;
import io.moderne.agent.scm.bitbucket.oauth.BitbucketOauthRequestSigner;
import io.moderne.agent.scm.github.oauth.GithubOauthExchangeFilterFunction;
import io.moderne.agent.scm.github.oauth.GithubOauthRequestModifier;
import io.moderne.agent.scm.gitlab.oauth.GitLabOauthExchangeFilterFunction;
import io.moderne.agent.scm.gitlab.oauth.GitLabOauthRequestModifier;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class ProxyController implements AgentController {

    /**
     * Depth 0 is the original request, so up to 16 redirects are followed; a redirect received at
     * depth 16 leads to depth 17, which returns a 500 with an empty body.
     */
    private static final int MAX_REDIRECTS = 16;

    @Getter(AccessLevel.PROTECTED)
    private final Agent agent;

    @Getter(AccessLevel.PROTECTED)
    private final ObjectMapper objectMapper;

    /**
     * Used by responseMetaToFlux to wrap serialized metadata bytes.
     */
    @Getter(AccessLevel.PROTECTED)
    private final DataBufferFactory dataBufferFactory = new DefaultDataBufferFactory();

    @Getter(AccessLevel.PROTECTED)
    private final WebClient.Builder webClientBuilder;

    /**
     * Filled lazily by makeWebClientCall and shared across concurrent requests; reuse depends on
     * how HttpToolConfiguration defines equality.
     */
    @Getter(AccessLevel.PROTECTED)
    private final Map<HttpToolConfiguration, WebClient> webClients = new ConcurrentHashMap<>();

    public ProxyController(AgentConfiguration agentConfiguration, WebClient.Builder webClientBuilder, ObjectMapper objectMapper) {
        // Taken once at construction; tool lookup and every auth filter use this value.
        this.agent = agentConfiguration.toConnectPayload();
        this.webClientBuilder = webClientBuilder;
        this.objectMapper = objectMapper;
    }

    protected static WebClient configure(WebClient.Builder webClientBuilder, Agent agent, boolean skipSsl, @Nullable ProxyConfig proxy, @Nullable String wireTapName) {

        // The same signer instance is used by both the form writer registered as a codec and the
        // Bitbucket OAuth filter.
        BitbucketOauthRequestSigner bitbucketOauthRequestSigner = new BitbucketOauthRequestSigner(agent);
        BitbucketOauthFormHttpMessageWriter bitbucketOauthFormHttpMessageWriter = new BitbucketOauthFormHttpMessageWriter(bitbucketOauthRequestSigner);
        GithubOauthRequestModifier githubOauthRequestModifier = new GithubOauthRequestModifier(agent);
        GitLabOauthRequestModifier gitLabOauthRequestModifier = new GitLabOauthRequestModifier(agent);
        BitbucketCloudOauthRequestModifier bitbucketCloudOauthRequestModifier = new BitbucketCloudOauthRequestModifier(agent);

        // Cloning keeps the injected builder free of these per-tool filters and codecs, because
        // every tool starts from the same shared builder.
        WebClient.Builder partiallyCustomized = webClientBuilder
                .clone()
                .filter(new ToolSchemeFilterFunction(agent))
                .filter(new GithubOauthExchangeFilterFunction(githubOauthRequestModifier))
                .filter(new GitLabOauthExchangeFilterFunction(gitLabOauthRequestModifier))
                .filter(new BitbucketCloudOauthExchangeFilterFunction(bitbucketCloudOauthRequestModifier))
                .filter(new BasicAuthExchangeFilterFunction(agent))
                .filter(new BearerAuthExchangeFilterFunction(agent))
                .filter(new BitbucketOauthExchangeFilterFunction(bitbucketOauthRequestSigner))
                .filter(new JenkinsAuthenticationExchangeFilterFunction(agent))
                .filter(new LlmAuthenticationExchangeFilterFunction(agent))
                .codecs(it -> it.customCodecs().register(bitbucketOauthFormHttpMessageWriter));

        WebClientExtensions.Builder builder = WebClientExtensions
                .more(partiallyCustomized)
                .addWireTap(wireTapName)
                .skipSsl(skipSsl);

        // Without a proxy configuration the client connects directly.
        if (proxy != null) {
            builder.proxy(proxy.getHost(), proxy.getPort());
        }

        return builder.build().build();
    }

    /**
     * Follows redirects by calling itself with depth + 1, keeping the method, headers and body.
     * The body is subscribed again on each hop, so it must replay. Each hop sends retained slices,
     * which the write releases, so the replayed buffers survive until makeWebClientCall releases them.
     */
    protected Mono<ProxyResponse> makeWebClientCallRecursive(Flux<DataBuffer> body, ProxyRequestMeta request, WebClient wc, int depth) {
        // Stops following redirects once the cap is passed and returns a synthetic 500 instead of
        // the last redirect.
        if (depth > MAX_REDIRECTS) {
            return Mono.just(new ProxyResponse(
                    new ProxyResponseMeta(HttpStatus.INTERNAL_SERVER_ERROR, HttpHeaders.EMPTY),
                    ResponseEntity.internalServerError().build(),
                    Flux.empty()
            ));
        } else {
            return wc
                    .method(request.getMethod())
                    .uri(request.getUri())
                    .headers(headers -> headers.addAll(request.getHeaders()))
                    .body(BodyInserters.fromDataBuffers(body.map(b -> b.retainedSlice(b.readPosition(), b.readableByteCount()))))
                    .retrieve()
                    .onStatus(HttpStatusCode::isError, clientResponse -> Mono.empty()) // Don't eagerly throw exceptions for error status codes
                    .toEntityFlux(DataBuffer.class)
                    .flatMap(resp -> {
                        if (resp.getStatusCode().is3xxRedirection()) {
                            URI location = resp.getHeaders().getLocation() == null ? null : request.getUri().resolve(resp.getHeaders().getLocation());
                            if (location != null && !request.getUri().equals(location)) {
                                // The redirect's body is drained and released so its connection goes back to the pool.
                                return resp.getBody().map(DataBufferUtils::release).then(makeWebClientCallRecursive(body, new ProxyRequestMeta(request.getMethod(), location, request.getHeaders()), wc, depth + 1));
                            }
                        }
                        // Reached for non-redirect responses, and for redirects with no Location
                        // or one pointing back to the same URI; these are returned to the caller
                        // as they are.
                        return Mono.just(new ProxyResponse(
                                ProxyResponseMeta.from(resp),
                                resp,
                                resp.getBody() == null ? Flux.empty() : resp.getBody()
                        ));
                    });
        }
    }

    /**
     * Produces a single buffer whose encoding depends on the injected mapper.
     */
    protected Flux<DataBuffer> responseMetaToFlux(ProxyResponseMeta proxyResponseMeta) throws JsonProcessingException {
        return Flux.just(dataBufferFactory.wrap(objectMapper.writeValueAsBytes(proxyResponseMeta)));
    }

    /**
     * Convenience overload with no wire tap.
     */
    protected Mono<ProxyResponse> makeWebClientCall(ProxyRequestMeta request, AtomicReference<ProxyRequestMeta> requestMeta, Flux<DataBuffer> body) {
        return makeWebClientCall(request, requestMeta, body, null);
    }

    protected Mono<ProxyResponse> makeWebClientCall(ProxyRequestMeta request, AtomicReference<ProxyRequestMeta> requestMeta, Flux<DataBuffer> body, @Nullable String wireTapName) {
        // The tool is looked up from the reference's URI rather than from the request argument; a
        // NullPointerException is thrown if no tool matches.
        HttpToolConfiguration tool = Objects.requireNonNull(getAgent().findTool(requestMeta.get().getUri()));
        // wireTapName only matters when a tool's client is first created; later calls for the same
        // tool reuse the cached client whatever name they pass.
        WebClient wc = getWebClients().computeIfAbsent(tool, t -> configure(getWebClientBuilder(), getAgent(), Objects.requireNonNull(t).isSkipSsl(), t.getProxy(), wireTapName));
        // doFinally runs on success, error or cancel and subscribes to the body again to release
        // its buffers, so the body must replay the same buffers rather than fetch new ones.
        return makeWebClientCallRecursive(body, request, wc, 0).doFinally(s -> body.subscribe(DataBufferUtils::release));
    }

    protected Flux<DataBuffer> parseRequest(Flux<DataBuffer> requestFlux, AtomicReference<ProxyRequestMeta> requestMeta) {
        // The first element is always the metadata frame; switchOnFirst lets it be handled
        // separately while the rest streams through.
        return requestFlux.switchOnFirst((signal, data) -> {
            if (signal.hasValue()) {
                DataBuffer requestMetaBuffer = signal.get();
                assert requestMetaBuffer != null;
                // All readable bytes of the first buffer are decoded, so the metadata must fit
                // entirely in that one buffer.
                byte[] requestMetaBytes = new byte[requestMetaBuffer.readableByteCount()];
                requestMetaBuffer.read(requestMetaBytes);
                try {
                    requestMeta.set(getObjectMapper().readValue(requestMetaBytes, ProxyRequestMeta.class));
                } catch (IOException e) {
                    // A decode failure ends the stream with the error, and the finally block still
                    // releases the buffer.
                    return Flux.error(e);
                } finally {
                    DataBufferUtils.release(requestMetaBuffer);
                }
                // Skips the metadata buffer that has already been consumed, leaving only body
                // buffers.
                return data.skip(1);
            }
            // An empty or failed stream passes through unchanged and leaves the reference unset.
            return data;
        });
    }
}
