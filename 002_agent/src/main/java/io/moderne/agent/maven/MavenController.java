/*
 * Serves Maven file requests arriving on a message route: the incoming frames are parsed into
 * request metadata and a replayable body, and then the URI picks one of two paths. A URI ending in
 * .pom or /maven-metadata.xml goes through the MavenCache, whose loader makes the origin call and
 * collects the body into a byte array. Any other URI is proxied with the origin's status and
 * streamed body. Cached results are answered with a synthetic OK or NOT_FOUND header frame
 * followed by the bytes, and each cache lookup is timed under an outcome tag.
 */
package io.moderne.agent.maven;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.moderne.agent.proxy.ProxyController;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Message controller for Maven POM/metadata file requests from the client.
 *
 * <p>For {@code .pom} files and {@code maven-metadata.xml} files, responses are
 * fetched and cached. For other files (jars, sources, javadoc), the existing
 * proxy path is used unchanged.
 *
 * <p>Singleflight: concurrent cache misses for the same URI result in a single
 * origin fetch, shared by all waiting callers. This is implemented by each
 * cache implementation.
 *
 * <ul>
 *   <li>Cache hit → serve from buffer, no body download</li>
 *   <li>Cache miss → collect body, store in cache, serve from buffer</li>
 *   <li>404 → synthetic 404 response without a body, cached as a negative result</li>
 * </ul>
 */
@Slf4j
@Controller
public class MavenController extends ProxyController {
    private final MavenCache mavenCache;

    public MavenController(AgentConfiguration agentConfiguration,
                           WebClient.Builder webClientBuilder,
                           @Qualifier("cborMapper") ObjectMapper objectMapper,
                           MavenCache mavenCache) {
        super(agentConfiguration, webClientBuilder, objectMapper);
        this.mavenCache = mavenCache;
    }

    @MessageMapping("/maven")
    public Flux<DataBuffer> proxy(Flux<DataBuffer> bb) {
        // Filled in by parseRequest as a side effect and read only after the request flux
        // completes.
        AtomicReference<ProxyRequestMeta> requestMetaAtomicReference = new AtomicReference<>();

        // cache() lets the request frames be replayed: thenMany subscribes once, and the web
        // client call subscribes again to forward the body.
        Flux<DataBuffer> cachedRequestBuffer = parseRequest(bb, requestMetaAtomicReference).cache();

        return cachedRequestBuffer.thenMany(
                Flux.defer(() -> {
                    String uri = requestMetaAtomicReference.get().getUri().toString();

                    // Jars, sources, javadoc and any other file bypass the cache and pass on the
                    // origin's own response metadata and body.
                    if (!isCacheable(uri)) {
                        return Mono.just(requestMetaAtomicReference.get())
                                .flatMap(r -> makeWebClientCall(r, requestMetaAtomicReference, cachedRequestBuffer))
                                .flatMapMany(response -> {
                                    try {
                                        return Flux.concat(
                                                responseMetaToFlux(response.proxyResponseMeta()),
                                                response.responseBody()
                                        );
                                    } catch (JsonProcessingException e) {
                                        return Flux.error(e);
                                    }
                                });
                    }

                    // Started before the lookup, so the recorded time covers whatever Redis,
                    // in-memory or origin work the cache performs.
                    Timer.Sample sample = Timer.start();
                    // The loader ignores its key and reuses this request's metadata and buffered
                    // body; with singleflight only the first caller's loader runs, and the other
                    // callers get its bytes.
                    return mavenCache.get(uri, key -> fetchAndCollect(requestMetaAtomicReference, cachedRequestBuffer))
                            .flatMapMany(cacheResult -> {
                                sample.stop(Timer.builder("moderne.agent.maven.pom.cache.get")
                                        .tag("outcome", cacheResult.outcome())
                                        .register(Metrics.globalRegistry));
                                try {
                                    // An empty Optional is a 404, either fresh or cached, and is
                                    // answered with a header frame and no body.
                                    if (cacheResult.value().isEmpty()) {
                                        return responseMetaToFlux(new ProxyResponseMeta(HttpStatus.NOT_FOUND, HttpHeaders.EMPTY));
                                    }
                                    // Cached responses drop the origin headers: the client gets OK
                                    // with empty headers, followed by the whole body as one
                                    // buffer.
                                    return Flux.concat(
                                            responseMetaToFlux(new ProxyResponseMeta(HttpStatus.OK, HttpHeaders.EMPTY)),
                                            Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(cacheResult.value().get()))
                                    );
                                } catch (JsonProcessingException e) {
                                    return Flux.error(e);
                                }
                            })
                            .onErrorResume(ex -> {
                                // Failures, including client errors the cache replays, are timed
                                // under the outcome error and turned into a header-only reply
                                // instead of erroring the stream.
                                sample.stop(Timer.builder("moderne.agent.maven.pom.cache.get")
                                        .tag("outcome", "error")
                                        .register(Metrics.globalRegistry));
                                log.debug("Cache loader failed for {}", uri, ex);
                                try {
                                    // An HttpStatusException keeps its code, so a 403 from origin
                                    // becomes a 403 reply; any other exception becomes 500.
                                    HttpStatus status = ex instanceof HttpStatusException hse
                                            ? HttpStatus.valueOf(hse.getStatusCode())
                                            : HttpStatus.INTERNAL_SERVER_ERROR;
                                    return responseMetaToFlux(new ProxyResponseMeta(status, HttpHeaders.EMPTY));
                                } catch (JsonProcessingException e) {
                                    return Flux.error(e);
                                }
                            });
                })
        );
    }

    @MessageMapping("/maven/pom/cache/flush")
    public boolean flushPomCache() {
        // Clears every cached value and remembered error in the configured cache, then reports
        // true.
        mavenCache.flush();
        return true;
    }

    private Mono<Optional<byte[]>> fetchAndCollect(
            AtomicReference<ProxyRequestMeta> requestMetaAtomicReference,
            Flux<DataBuffer> cachedRequestBuffer) {
        // Makes the same origin call as a plain proxy request, with this request's metadata and
        // buffered body.
        return makeWebClientCall(requestMetaAtomicReference.get(), requestMetaAtomicReference, cachedRequestBuffer)
                .flatMap(response -> {
                    HttpStatus status = response.proxyResponseMeta().getStatus();
                    // A 404 becomes an empty Optional rather than an error, as the MavenCache
                    // loader contract requires, so the cache stores it as a negative answer.
                    if (status == HttpStatus.NOT_FOUND) {
                        return Mono.just(Optional.<byte[]>empty());
                    }
                    // Any other error status fails the Mono with its code, so the cache never
                    // stores it as a value.
                    if (status.isError()) {
                        return Mono.error(new HttpStatusException(status.value()));
                    }
                    // join merges the body buffers into one; the bytes are copied into an array
                    // and the joined buffer is released, because the array outlives the buffer.
                    return DataBufferUtils.join(response.responseBody())
                            .map(dataBuffer -> {
                                byte[] bytes = new byte[dataBuffer.readableByteCount()];
                                dataBuffer.read(bytes);
                                DataBufferUtils.release(dataBuffer);
                                return Optional.of(bytes);
                            })
                            .defaultIfEmpty(Optional.of(new byte[0]));
                });
    }

    /**
     * For example, .../foo-1.0.pom and .../maven-metadata.xml are cached, while .../foo-1.0.jar is
     * proxied.
     */
    static boolean isCacheable(String uri) {
        return uri.endsWith(".pom") || uri.endsWith("/maven-metadata.xml");
    }

}
