/*
 * Binds an RSocket server on a free loopback port. Its @MessageMapping methods answer with strings
 * that show which route and payload arrived, so tests can tell how AgentRouter picked a route.
 * /agents carries the eTag exchange: every eTag received is recorded, and the list is sent only
 * when the client's eTag differs from this one. /proxy and /maven read a CBOR request head
 * followed by body frames and answer with a response head and one body frame. CBOR and STRATEGIES
 * are shared with router() so both ends use one codec.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.httptools.*;
import io.rsocket.core.RSocketServer;
import io.rsocket.transport.netty.server.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.*;
import org.springframework.http.codec.cbor.*;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.messaging.handler.annotation.*;
import org.springframework.messaging.rsocket.*;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;

import reactor.core.publisher.Flux;

// Test fixture: an RSocket server with the routes the client library calls
class LocalResponder {
    static final ObjectMapper CBOR = Jackson2ObjectMapperBuilder.cbor().build();
    /**
     * Only CBOR codecs are registered, so data must be CBOR on both ends.
     */
    static final RSocketStrategies STRATEGIES = RSocketStrategies.builder()
            .encoder(new Jackson2CborEncoder(CBOR, MediaType.APPLICATION_CBOR))
            .decoder(new Jackson2CborDecoder(CBOR, MediaType.APPLICATION_CBOR)).build();

    /**
     * Fixed for the life of this responder, so a client that sends it back gets no new list.
     */
    final UUID eTag = UUID.randomUUID();
    /**
     * Handlers run on RSocket threads while the test thread reads, hence a concurrent list.
     */
    final List<UUID> sentETags = new CopyOnWriteArrayList<>();
    final List<Agent> agents;
    final CloseableChannel server;

    LocalResponder(List<Agent> agents) {
        this.agents = agents;
        // The responder is built from this object's @MessageMapping methods, and block() waits
        // until the socket is bound.
        server = RSocketServer.create(RSocketMessageHandler.responder(STRATEGIES, this))
                .bind(TcpServerTransport.create("127.0.0.1", 0)).block();
    }

    int port() {
        // The port actually bound, since 0 was asked for.
        return server.address().getPort();
    }

    AgentRouter router() {
        return new AgentRouter(RSocketRequester.builder().rsocketStrategies(STRATEGIES)
                .dataMimeType(MediaType.APPLICATION_CBOR).tcp("127.0.0.1", port()), CBOR);
    }

    @MessageMapping("/agents")
    AllAgents agents(UUID sent) {
        sentETags.add(sent);
        // A null return is an empty reply, which the router must read as "list unchanged".
        return eTag.equals(sent) ? null : new AllAgents(eTag, agents);
    }

    @MessageMapping("/hello")
    String hello() {
        return "direct";
    }

    @MessageMapping("/hellos")
    Flux<String> hellos(String data) {
        return Flux.just("direct", data);
    }

    // the routes a gateway serves for an agent that is not a direct local connection
    @MessageMapping("/requestResponse/{a}/hello")
    String rr(@DestinationVariable String a) {
        // The path variable is the agent id that the router put in the route.
        return "requestResponse " + a;
    }

    @MessageMapping("/requestResponsePayload/{a}/hello")
    String rrp(@DestinationVariable String a, String data) {
        return "requestResponsePayload " + data;
    }

    @MessageMapping("/requestStream/{a}/hellos")
    Flux<String> rs(@DestinationVariable String a) {
        return Flux.just("requestStream", a);
    }

    @MessageMapping("/requestStreamPayload/{a}/hellos")
    Flux<String> rsp(@DestinationVariable String a, String data) {
        return Flux.just("requestStreamPayload", data);
    }

    @MessageMapping("/requestChannel/{a}/hellos")
    Flux<String> rc(@DestinationVariable String a, Flux<String> data) {
        // The channel's own input is echoed back after a leading marker.
        return data.startWith("requestChannel");
    }

    @MessageMapping("/proxy")
    Flux<byte[]> proxy(Flux<byte[]> frames) {
        return answer("proxy", frames);
    }

    @MessageMapping("/maven")
    Flux<byte[]> maven(Flux<byte[]> frames) {
        return answer("maven", frames);
    }

    // 503 for a path ending in /down, else 200 with route, method, header X and body
    private Flux<byte[]> answer(String route, Flux<byte[]> frames) {
        // switchOnFirst splits the stream: the first frame is the request head and the rest is the
        // body.
        return frames.switchOnFirst((first, all) -> {
            try {
                ProxyRequestMeta meta = CBOR.readValue(first.get(), ProxyRequestMeta.class);
                // A maven request for a path ending in fallback.pom fails outright.
                if (route.equals("maven") && meta.getUri().getPath().endsWith("fallback.pom")) {
                    return Flux.error(new IllegalStateException("no cache"));
                }
                // For example, a path ending in /down answers 503 and any other path answers 200,
                // with empty headers.
                byte[] head = CBOR.writeValueAsBytes(new ProxyResponseMeta(meta.getUri().getPath().endsWith("/down") ?
                        HttpStatus.SERVICE_UNAVAILABLE : HttpStatus.OK, new HttpHeaders()));
                // Body frames are joined into one string. For example, maven, GET, header X "1"
                // and frames "a","b" give "maven GET 1 ab".
                return all.skip(1).map(String::new).reduce("", String::concat).flatMapMany(body -> Flux.just(head,
                        (route + " " + meta.getMethod() + " " + meta.getHeaders().getFirst("X") + " " + body).getBytes()));
            } catch (IOException e) {
                // A head that cannot be decoded ends the stream with that error.
                return Flux.error(e);
            }
        });
    }
}
