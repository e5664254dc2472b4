package io.moderne.agent.rsocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.httptools.ProxyRequestMeta;

import java.net.URI;
import java.util.stream.Collectors;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.reactive.AbstractClientHttpRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A WebClient request that is not sent by itself: writing it only records the body, and
 * {@link #encodeData(ObjectMapper)} turns it into the RSocket data an agent's /proxy or /maven
 * route reads.
 */
public class RSocketTunnelClientHttpRequest extends AbstractClientHttpRequest {
    private final ProxyRequestMeta meta;

    private Flux<DataBuffer> body = Flux.empty();

    /**
     * Headers written to this request go straight into the meta's headers.
     */
    public RSocketTunnelClientHttpRequest(ProxyRequestMeta meta) {
        super(meta.getHeaders());
        this.meta = meta;
    }

    @Override
    public HttpMethod getMethod() {
        return meta.getMethod();
    }

    @Override
    public URI getURI() {
        return meta.getUri();
    }

    @Override
    public DataBufferFactory bufferFactory() {
        return DefaultDataBufferFactory.sharedInstance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getNativeRequest() {
        return (T) meta;
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        return doCommit(() -> Mono.fromRunnable(() -> this.body = Flux.from(body)));
    }

    @Override
    public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
        return writeWith(Flux.from(body).concatMap(Flux::from));
    }

    @Override
    public Mono<Void> setComplete() {
        return doCommit();
    }

    /**
     * The headers already live in the meta.
     */
    @Override
    protected void applyHeaders() {
    }

    @Override
    protected void applyCookies() {
        if (!getCookies().isEmpty()) {
            getHeaders().set(HttpHeaders.COOKIE, getCookies().values().stream()
                    .flatMap(cookies -> cookies.stream().map(HttpCookie::toString))
                    .collect(Collectors.joining("; ")));
        }
    }

    /**
     * The RSocket data for the request: the meta encoded with the given mapper, then the body
     * buffers. Each subscription encodes the meta again and subscribes to the body again, so the
     * data can be sent more than once. Being a Publisher, it is sent as a request channel.
     */
    public Flux<DataBuffer> encodeData(ObjectMapper objectMapper) {
        Mono<DataBuffer> metaFrame = Mono.fromCallable(() ->
                DefaultDataBufferFactory.sharedInstance.wrap(objectMapper.writeValueAsBytes(meta)));
        return Flux.concat(metaFrame, Flux.defer(() -> body));
    }
}
