/*
 * Serves the proxy over the RSocket route "/proxy". The request stream is one metadata buffer
 * followed by body buffers, and the reply is one serialized response-metadata buffer followed by
 * the upstream body.
 */
package io.moderne.agent.proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
public class RsocketProxyController extends ProxyController {

    /**
     * The qualified mapper decodes the incoming metadata and encodes the outgoing metadata.
     */
    public RsocketProxyController(AgentConfiguration agentConfiguration, WebClient.Builder webClientBuilder, @Qualifier("cborMapper") ObjectMapper objectMapper) {
        super(agentConfiguration, webClientBuilder, objectMapper);
    }

    @MessageMapping("/proxy")
    public Flux<DataBuffer> proxy(Flux<DataBuffer> requestFlux) {

        // Created per call and filled by parseRequest as the request stream is consumed.
        AtomicReference<ProxyRequestMeta> requestMeta = new AtomicReference<>();
        // cache makes the body replayable, which is needed because it is subscribed by then, by
        // each redirect hop and by the release step in makeWebClientCall.
        Flux<DataBuffer> body = parseRequest(requestFlux, requestMeta)
                .cache();

        // then waits for the whole request stream to complete; defer delays reading the reference
        // until parsing has set it.
        return body
                .then(Mono.defer(() -> Mono.just(requestMeta.get())))
                .flatMapMany(request -> makeWebClientCall(request, requestMeta, body))
                .flatMap(proxyResponse -> {
                    try {
                        ProxyResponseMeta responseMeta = proxyResponse.proxyResponseMeta();
                        byte[] bytes = getObjectMapper().writeValueAsBytes(responseMeta);
                        // Uses the shared factory rather than the base class's instance.
                        DefaultDataBuffer buffer = DefaultDataBufferFactory.sharedInstance.wrap(bytes);
                        return Flux.concat(
                                Flux.just(buffer),
                                proxyResponse.responseBody()
                        );
                    } catch (JsonProcessingException e) {
                        // Subscribes to the upstream body so it is consumed before the error is
                        // returned.
                        proxyResponse.responseBody().subscribe();
                        return Flux.error(e);
                    }
                });
    }
}
