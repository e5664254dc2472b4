/*
 * Runs connectivity checks for configured HTTP tools. An RSocket route reports whether a tool
 * currently passes validation, and a diagnostic proxy is reachable both over RSocket and over
 * plain HTTP. The HTTP handler turns the incoming exchange into a stream: first a CBOR-encoded
 * ProxyRequestMeta buffer, then the raw request body. It feeds that stream to the RSocket proxy
 * method in-process, then splits the reply into a leading ProxyResponseMeta buffer and the body
 * bytes. Metadata passes between stages through AtomicReference holders, which are read only after
 * the stream that fills them has completed.
 */
package io.moderne.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.moderne.agent.proxy.RsocketProxyController;
import io.moderne.agent.validators.connectivity.HttpToolConnectionValidator;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Controller
public class HttpToolConnectivityController extends RsocketProxyController {
    /**
     * One validator instance is shared by every instance of this controller.
     */
    private static final HttpToolConnectionValidator validator = new HttpToolConnectionValidator();

    private final Agent agent;

    public HttpToolConnectivityController(AgentConfiguration agentConfiguration,
                                          WebClient.Builder webClientBuilder,
                                          @Qualifier("cborMapper") ObjectMapper objectMapper) {
        super(agentConfiguration, webClientBuilder, objectMapper);
        // Built once at construction; canConnect and diagnosticRequest both look tools up through
        // this object.
        this.agent = agentConfiguration.toConnectPayload();
    }

    @MessageMapping("/http-tool/can-connect")
    public Mono<Boolean> canConnect(@Payload URL toolUrl) throws URISyntaxException {
        // toURI throws URISyntaxException for a URL that is not a valid URI, and that exception
        // propagates out of the handler.
        return validator.isCurrentlyValid(agent.findTool(toolUrl.toURI()), null);
    }

    @MessageMapping("/http-tool/diagnostic")
    @Override
    public Flux<DataBuffer> proxy(Flux<DataBuffer> requestFlux) {
        // Handed to parseRequest to receive the decoded request metadata; it is read only after
        // the body stream completes.
        AtomicReference<ProxyRequestMeta> requestMeta = new AtomicReference<>();
        // cache lets then() and makeWebClientCall both consume the parsed body without subscribing
        // to requestFlux a second time, at the cost of holding every buffer in memory.
        Flux<DataBuffer> body = parseRequest(requestFlux, requestMeta).cache();

        // first wait for the request meta, avoid constructing a new object for each subscription
        return body.then(Mono.defer(() -> Mono.just(requestMeta.get())))
                .flatMapMany(request -> makeWebClientCall(request, requestMeta, body, "agent-http-tool-fetch"))
                .flatMap(proxyResponse -> {
                    try {
                        ProxyResponseMeta responseMeta = proxyResponse.proxyResponseMeta();
                        // The response metadata is serialized with the CBOR mapper and sent as the
                        // first frame ahead of the body bytes; parseResponse undoes exactly this
                        // framing.
                        byte[] bytes = getObjectMapper().writeValueAsBytes(responseMeta);
                        DefaultDataBuffer buffer = DefaultDataBufferFactory.sharedInstance.wrap(bytes);
                        return Flux.concat(Flux.just(buffer), proxyResponse.responseBody());
                    } catch (JsonProcessingException e) {
                        // ensure that if an error occurs here, the response body is still consumed
                        proxyResponse.responseBody().subscribe();
                        return Flux.error(e);
                    }
                });
    }

    @RequestMapping("/http-tool/diagnostic")
    public Mono<Void> diagnosticRequest(ServerWebExchange exchange) {
        // defer runs parsing and lookup per subscription, and errors returned inside reach
        // onErrorResume. A missing toolUrl, for example, ends as a 500 text/plain reply reading
        // "Missing toolUrl query parameter".
        return Mono.defer(() -> {

            // we now need to construct the request meta
            AtomicReference<ProxyResponseMeta> responseMetaData = new AtomicReference<>();
            URI requestUri;
            try {
                String toolUrl = exchange.getRequest().getQueryParams().getFirst("toolUrl");
                if (toolUrl == null) {
                    return Mono.error(new IllegalArgumentException("Missing toolUrl query parameter"));
                }
                requestUri = new URI(toolUrl);
            } catch (URISyntaxException e) {
                return Mono.error(new RuntimeException("Invalid URI set in toolUrl query parameter", e));
            }
            HttpToolConfiguration httpToolConfiguration = agent.findTool(requestUri);
            if (httpToolConfiguration == null) {
                log.error("Tool not found for {}", requestUri);
                // This writes the error reply directly instead of returning an error signal, so
                // onErrorResume is not involved.
                return handleError(exchange, new RuntimeException("Tool not found for " + requestUri));
            }
            HttpHeaders writableHeaders = HttpHeaders.writableHttpHeaders(exchange.getRequest().getHeaders());
            writableHeaders.set(HttpHeaders.HOST, requestUri.getPort() == -1 ? requestUri.getHost() : requestUri.getHost() + ":" + requestUri.getPort());
            ProxyRequestMeta requestMeta = new ProxyRequestMeta(exchange.getRequest().getMethod(), requestUri, writableHeaders);
            // Uses the same framing proxy receives over RSocket: the encoded metadata buffer
            // first, then the untouched request body.
            Flux<DataBuffer> requestMetaBuffer = Flux.concat(Flux.just(encodeData(requestMeta)), exchange.getRequest().getBody());

            // Calls the RSocket handler in-process; cache lets then() and writeWith share one run
            // of proxy instead of starting two.
            Flux<DataBuffer> response = parseResponse(responseMetaData, proxy(requestMetaBuffer)).cache();
            return response.then(Mono.defer(() -> {
                // write the status and the headers to the external response
                exchange.getResponse().setStatusCode(responseMetaData.get().getStatus());
                exchange.getResponse().getHeaders().putAll(responseMetaData.get().getHeaders());
                return exchange.getResponse().writeWith(response);
            }));
        }).onErrorResume(e -> handleError(exchange, e));
    }

    private DataBuffer encodeData(Object object) {
        try {
            // A pooled Netty buffer; its capacity grows as write copies the serialized bytes in.
            DataBuffer buffer = new NettyDataBufferFactory(PooledByteBufAllocator.DEFAULT).allocateBuffer();
            buffer.write(getObjectMapper().writeValueAsBytes(object));
            return buffer;
        } catch (JsonProcessingException e) {
            // The checked failure is rethrown unchecked; inside diagnosticRequest's defer it
            // becomes an error signal handled by handleError.
            throw new RuntimeException(e);
        }
    }

    private Mono<Void> handleError(ServerWebExchange exchange, Throwable e) {
        log.error("Error during connectivity check", e);
        exchange.getResponse().setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
        exchange.getResponse().getHeaders().add(HttpHeaders.CONTENT_TYPE, "text/plain");
        // The body is the exception message, or the class name when the message is null (a bare
        // NullPointerException yields "java.lang.NullPointerException"); getBytes uses the
        // platform default charset.
        return exchange.getResponse().writeWith(Flux.just(exchange.getResponse().bufferFactory().wrap(Objects.toString(e.getMessage(), e.getClass().getName()).getBytes())));
    }

    private Flux<DataBuffer> parseResponse(AtomicReference<ProxyResponseMeta> responseMetaData, Flux<DataBuffer> byteFlux) {
        // switchOnFirst lets the code inspect the first buffer, the response metadata, before the
        // rest of the stream is passed on.
        return byteFlux.switchOnFirst((signal, data) -> {
            // handle the case where the INITIAL signal exists
            if (signal.hasValue()) {
                DataBuffer responseMetaBuffer = signal.get();
                assert responseMetaBuffer != null;
                // Copies every readable byte, so the whole metadata must fit within this first
                // buffer.
                byte[] responseMetaBytes = new byte[responseMetaBuffer.readableByteCount()];
                responseMetaBuffer.read(responseMetaBytes);

                try {
                    responseMetaData.set(getObjectMapper().readValue(responseMetaBytes, ProxyResponseMeta.class));
                } catch (IOException e) {
                    // A 500 placeholder keeps the holder from being left empty when decoding
                    // fails.
                    responseMetaData.set(new ProxyResponseMeta(HttpStatus.INTERNAL_SERVER_ERROR, new HttpHeaders()));
                    return Flux.error(e);
                } finally {
                    // Released on every path because its bytes have already been copied into
                    // responseMetaBytes.
                    DataBufferUtils.release(responseMetaBuffer);
                }
                // data still starts with the metadata buffer, so skipping one element leaves only
                // body bytes.
                return data.skip(1L);
            }
            // no first element: pass the flux through unchanged
            return data;
        });
    }
}
