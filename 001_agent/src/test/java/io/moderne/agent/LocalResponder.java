package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.rsocket.core.RSocketServer;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.TcpServerTransport;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Test fixture: an RSocket server answering the routes a client of agents calls: /agents, echo
 * routes for direct and gateway-prefixed requests, and /proxy and /maven.
 */
class LocalResponder {
    static final ObjectMapper CBOR = Jackson2ObjectMapperBuilder.cbor().build();
    static final RSocketStrategies STRATEGIES = RSocketStrategies.builder()
            .encoder(new Jackson2CborEncoder(CBOR, MediaType.APPLICATION_CBOR))
            .decoder(new Jackson2CborDecoder(CBOR, MediaType.APPLICATION_CBOR))
            .build();

    final UUID eTag = UUID.randomUUID();
    final List<UUID> sentETags = new CopyOnWriteArrayList<>();
    final List<String> proxied = new CopyOnWriteArrayList<>();
    final List<Agent> agents;
    final CloseableChannel server;

    LocalResponder(List<Agent> agents) {
        this.agents = agents;
        this.server = RSocketServer.create(RSocketMessageHandler.responder(STRATEGIES, this))
                .bind(TcpServerTransport.create("127.0.0.1", 0)).block();
    }

    int port() {
        return server.address().getPort();
    }

    AgentRouter router() {
        return new AgentRouter(RSocketRequester.builder().rsocketStrategies(STRATEGIES)
                .dataMimeType(MediaType.APPLICATION_CBOR).tcp("127.0.0.1", port()), CBOR);
    }

    @MessageMapping("/agents")
    Mono<AllAgents> agents(UUID sent) {
        sentETags.add(sent);
        return eTag.equals(sent) ? Mono.empty() : Mono.just(new AllAgents(eTag, agents));
    }

    @MessageMapping("/hello")
    Mono<String> hello() {
        return Mono.just("direct");
    }

    @MessageMapping("/hellos")
    Flux<String> hellos(String data) {
        return Flux.just("direct", data);
    }

    @MessageMapping("/requestResponse/{agent}/hello")
    Mono<String> requestResponse(@DestinationVariable String agent) {
        return Mono.just("requestResponse " + agent);
    }

    @MessageMapping("/requestResponsePayload/{agent}/hello")
    Mono<String> requestResponsePayload(@DestinationVariable String agent, String data) {
        return Mono.just("requestResponsePayload " + agent + " " + data);
    }

    @MessageMapping("/requestStream/{agent}/hellos")
    Flux<String> requestStream(@DestinationVariable String agent) {
        return Flux.just("requestStream", agent);
    }

    @MessageMapping("/requestStreamPayload/{agent}/hellos")
    Flux<String> requestStreamPayload(@DestinationVariable String agent, String data) {
        return Flux.just("requestStreamPayload", data);
    }

    @MessageMapping("/requestChannel/{agent}/hellos")
    Flux<String> requestChannel(@DestinationVariable String agent, Flux<String> data) {
        return Flux.concat(Mono.just("requestChannel"), data);
    }

    /**
     * Answers 503 for paths ending in /down, else 200 with the route, method, header X and body.
     */
    @MessageMapping("/proxy")
    Flux<byte[]> proxy(Flux<byte[]> frames) {
        return answer("proxy", frames);
    }

    @MessageMapping("/maven")
    Flux<byte[]> maven(Flux<byte[]> frames) {
        return answer("maven", frames);
    }

    private Flux<byte[]> answer(String route, Flux<byte[]> frames) {
        return frames.switchOnFirst((first, all) -> {
            try {
                ProxyRequestMeta meta = CBOR.readValue(first.get(), ProxyRequestMeta.class);
                proxied.add(route + " " + meta.getUri());
                if (route.equals("maven") && meta.getUri().getPath().endsWith("fallback.pom")) {
                    return Flux.error(new IllegalStateException("no cache"));
                }
                boolean down = meta.getUri().getPath().endsWith("/down");
                byte[] head = CBOR.writeValueAsBytes(new ProxyResponseMeta(
                        down ? HttpStatus.SERVICE_UNAVAILABLE : HttpStatus.OK, new HttpHeaders()));
                return all.skip(1).map(String::new).collect(StringBuilder::new, StringBuilder::append)
                        .flatMapMany(body -> Flux.just(head, (route + " " + meta.getMethod() + " " +
                                meta.getHeaders().getFirst("X") + " " + body).getBytes()));
            } catch (IOException e) {
                return Flux.error(e);
            }
        });
    }
}
