/*
 * Stand-in for the API gateway, a server that commands agents and is not rebuilt here. It accepts
 * one agent's websocket RSocket connection, prints what the agent sent on setup, then asks the
 * agent for /ping over the same connection and prints the answer.
 *
 * Usage: ApiGatewayStandIn <port> <path>
 */
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.core.RSocketServer;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.server.WebsocketRouteTransport;
import io.rsocket.util.DefaultPayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

public class ApiGatewayStandIn {
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        String path = args.length > 1 ? args[1] : "/rsocket";

        SocketAcceptor acceptor = (setup, agent) -> {
            ObjectMapper mapper = setup.dataMimeType().contains("json") ? JSON : CBOR;
            JsonNode payload = read(mapper, setup);
            System.out.println("Setup data MIME type: " + setup.dataMimeType());
            System.out.println("Agent nickname: " + payload.path("nickname").asText());
            System.out.println("Agent version: " + payload.path("version").asText());
            for (String url : toolUrls(payload)) {
                System.out.println("Tool: " + url);
            }
            agent.requestResponse(route("/ping"))
                    .map(answer -> read(mapper, answer).toString())
                    .subscribe(answer -> System.out.println("/ping answered: " + answer),
                            error -> System.out.println("/ping failed: " + error));
            return Mono.just(new RSocket() {
            });
        };

        var handler = WebsocketRouteTransport.newHandler(RSocketServer.create(acceptor).asConnectionAcceptor());
        HttpServer.create()
                .host("127.0.0.1")
                .port(port)
                .route(routes -> routes.ws(path, (in, out) -> {
                    System.out.println("Agent connected, Authorization: " + in.headers().get("Authorization"));
                    return handler.apply(in, out);
                }))
                .bindNow();
        System.out.println("API gateway stand-in listening on ws://127.0.0.1:" + port + path);
        Mono.never().block();
    }

    /**
     * The url of every tool in the connect payload: each configuration object, alone or in a list,
     * that holds one.
     */
    private static List<String> toolUrls(JsonNode payload) {
        List<String> urls = new ArrayList<>();
        payload.fields().forEachRemaining(field -> {
            for (JsonNode tool : field.getValue().isArray() ? field.getValue() : List.of(field.getValue())) {
                if (tool.hasNonNull("url")) {
                    urls.add(field.getKey() + " " + tool.get("url").asText());
                }
            }
        });
        return urls;
    }

    private static JsonNode read(ObjectMapper mapper, Payload payload) {
        try {
            return mapper.readTree(toBytes(payload.data()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Payload route(String route) {
        CompositeByteBuf metadata = ByteBufAllocator.DEFAULT.compositeBuffer();
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT,
                WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
                TaggingMetadataCodec.createRoutingMetadata(ByteBufAllocator.DEFAULT, List.of(route)).getContent());
        return DefaultPayload.create(new byte[0], toBytes(metadata));
    }

    private static byte[] toBytes(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }
}
