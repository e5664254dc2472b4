package io.moderne.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import io.rsocket.RSocket;
import io.rsocket.core.RSocketServer;
import io.rsocket.transport.netty.server.WebsocketRouteTransport;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * A websocket RSocket server at /rsocket that takes agent connections, as the API gateway does.
 */
class TestGateway {
    record Connection(String authorization, JsonNode payload, RSocketRequester agent) {
    }

    static final RSocketStrategies CBOR = RSocketStrategies.builder()
            .encoder(new Jackson2CborEncoder()).decoder(new Jackson2CborDecoder()).build();

    final BlockingQueue<Connection> connections = new LinkedBlockingQueue<>();
    private final List<RSocket> agents = new CopyOnWriteArrayList<>();
    private final DisposableServer server;

    TestGateway(int port) {
        AtomicReference<String> authorization = new AtomicReference<>();
        var handler = WebsocketRouteTransport.newHandler(RSocketServer.create((setup, agent) -> {
            agents.add(agent);
            try {
                byte[] data = new byte[setup.data().readableBytes()];
                setup.data().getBytes(setup.data().readerIndex(), data);
                connections.add(new Connection(authorization.get(),
                        new ObjectMapper(new CBORFactory()).readTree(data),
                        RSocketRequester.wrap(agent, MimeType.valueOf(setup.dataMimeType()),
                                MimeTypeUtils.parseMimeType(setup.metadataMimeType()), CBOR)));
            } catch (IOException e) {
                return Mono.error(e);
            }
            return Mono.just(new RSocket() {
            });
        }).asConnectionAcceptor());
        server = HttpServer.create().host("127.0.0.1").port(port)
                .route(r -> r.ws("/rsocket", (in, out) -> {
                    authorization.set(in.headers().get("Authorization"));
                    return handler.apply(in, out);
                }))
                .bindNow();
    }

    int port() {
        return server.port();
    }

    Connection next(int seconds) throws InterruptedException {
        return connections.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Closes the agents' connections too, as a gateway that stops does.
     */
    void stop() {
        agents.forEach(RSocket::dispose);
        server.disposeNow();
    }
}
