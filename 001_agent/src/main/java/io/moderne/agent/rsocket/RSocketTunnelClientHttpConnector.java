/*
 * Routes outgoing WebClient requests through a connected agent whose tools cover the target URI,
 * and falls back to a delegate connector or a 404 reply when none does. connect picks the first
 * matching agent and lets the caller write into an in-memory tunnel request. execute then sends
 * that request over the agent router to the /maven or /proxy route. getProxyResponseMeta decodes
 * the first element of the streamed reply as response metadata, and the remaining elements become
 * the body. A request counter is tagged along the way and is registered and incremented when the
 * Mono completes or errors.
 */
package io.moderne.agent.rsocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.http.Outcome;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentRouter;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class RSocketTunnelClientHttpConnector implements ClientHttpConnector {
    private final AgentRouter agentRouter;
    /**
     * Handles URIs that no agent serves; when it is null, such requests get a 404 reply instead.
     */
    private final @Nullable ClientHttpConnector delegate;

    public RSocketTunnelClientHttpConnector(AgentRouter agentRouter) {
        this(agentRouter, null);
    }

    @Override
    public Mono<ClientHttpResponse> connect(HttpMethod method, URI uri,
                                            Function<? super ClientHttpRequest, Mono<Void>> requestCallback) {
        Counter.Builder counter = Counter.builder("moderne.webclient.tunnel.request");
        counter.tag("method", method.name());

        // Agents are checked in the order allAgents returns them, and next() keeps only the first
        // whose hasTool accepts the full URI string. An empty result triggers the fallback below.
        return agentRouter.allAgents()
                .flatMapMany(Flux::fromIterable)
                .filter(agent -> agent.hasTool(uri.toString()))
                .next()
                .<ClientHttpResponse>flatMap(agent -> {
                    // A null from findTool fails the returned Mono with a NullPointerException.
                    HttpToolConfiguration tool = Objects.requireNonNull(agent.findTool(uri.toString()));
                    RSocketTunnelClientHttpRequest req = new RSocketTunnelClientHttpRequest(new ProxyRequestMeta(method, uri, new HttpHeaders()));
                    counter.tag("origin", tool.getUrl().toString());
                    counter.tag("source", "agent");
                    // The callback fills the request first; execute is deferred so that encoding
                    // happens only after the callback completes.
                    return requestCallback.apply(req)
                            .then(Mono.defer(() -> execute(agent, tool, req)));
                })
                .switchIfEmpty(Mono.defer(() -> {
                    // The host gets :port only when the URI names a port explicitly, since getPort
                    // returns -1 otherwise, e.g. host:8443.
                    counter.tag("origin", uri.getHost() + (uri.getPort() == -1 ? "" : (":" + uri.getPort())));
                    counter.tag("source", delegate == null ? "none" : "internet");
                    return delegate == null ? Mono.just(noAgentsResponse()) : delegate.connect(method, uri, requestCallback);
                }))
                .doOnNext(res -> {
                    HttpStatusCode statusCode = res.getStatusCode();
                    // A response without a status code is tagged as 200 and SUCCESS.
                    counter.tag("status", statusCode != null ? Integer.toString(statusCode.value()) : "200");
                    counter.tag("outcome", statusCode != null ? Outcome.forStatus(statusCode.value()).toString() : Outcome.SUCCESS.toString());
                })
                .doOnTerminate(() -> counter.register(Metrics.globalRegistry).increment());
    }

    /**
     * Builds the 404 reply with an empty body, used when no agent has a tool for the URI and no
     * delegate is set.
     */
    private RSocketTunnelClientHttpResponse noAgentsResponse() {
        RSocketTunnelClientHttpResponse response = new RSocketTunnelClientHttpResponse();
        response.setBody(Flux.empty());
        response.setProxyResponseMeta(new ProxyResponseMeta(HttpStatus.NOT_FOUND, new HttpHeaders()));
        return response;
    }

    private Mono<? extends ClientHttpResponse> execute(Agent agent,
                                                       HttpToolConfiguration tool,
                                                       RSocketTunnelClientHttpRequest req) {
        RSocketTunnelClientHttpResponse response = new RSocketTunnelClientHttpResponse();

        // The proxy request is only built and issued once the result is subscribed to
        return Mono.defer(() -> {
            ObjectMapper objectMapper = agentRouter.getObjectMapper();
            Flux<byte[]> byteFlux;

            // Maven tools try the agent's /maven route first; any error there is counted per host
            // and the request is resent through the generic /proxy route.
            if (tool instanceof MavenConfiguration) {
                byteFlux = agentRouter
                        .retrieveFlux(agent, "/maven", req.encodeData(objectMapper), byte[].class)
                        .onErrorResume((e) -> {
                            Metrics.counter(
                                    "moderne.webclient.tunnel.maven.fallback",
                                    "origin", req.getURI().getHost()
                            ).increment();
                            return agentRouter.retrieveFlux(agent, "/proxy", req.encodeData(objectMapper), byte[].class);
                        });
            } else {
                byteFlux = agentRouter.retrieveFlux(agent, "/proxy", req.encodeData(objectMapper), byte[].class);
            }

            // The cached flux serves as the body and is also drained below, so the agent is
            // contacted once and later body readers get a replay.
            Flux<byte[]> rsocketResponse = getProxyResponseMeta(response, byteFlux);

            response.setBody(rsocketResponse);

            // The body is fully materialized before the response is returned
            return rsocketResponse.then(Mono.just(response));
        });
    }

    /**
     * Treats the first byte array as JSON ProxyResponseMeta and stores it on the response; the
     * returned flux carries only the remaining body chunks.
     */
    private Flux<byte[]> getProxyResponseMeta(RSocketTunnelClientHttpResponse response, Flux<byte[]> byteFlux) {
        return byteFlux.switchOnFirst((signal, data) -> {
            if (signal.hasValue()) {
                byte[] responseMetaBytes = signal.get();
                try {
                    response.setProxyResponseMeta(agentRouter.getObjectMapper().readValue(responseMetaBytes, ProxyResponseMeta.class));
                } catch (IOException e) {
                    // Undecodable metadata marks the response 500 and fails the stream with the
                    // IOException.
                    response.setProxyResponseMeta(new ProxyResponseMeta(HttpStatus.INTERNAL_SERVER_ERROR, new HttpHeaders()));
                    return Flux.error(e);
                }
                // Drops the metadata element so it never appears as body bytes.
                return data.skip(1);
            }
            // An empty or failing stream passes through unchanged, leaving the response metadata
            // unset.
            return data;
        }).cache();
    }
}
