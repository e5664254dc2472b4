package example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.agent.Agent;
import io.moderne.agent.AgentHttpSender;
import io.moderne.agent.AgentRouter;
import io.moderne.agent.internal.SshURLStreamHandlerProvider;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.openrewrite.ipc.http.HttpSender;
import org.springframework.http.MediaType;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;

import reactor.core.publisher.Flux;
import reactor.netty.tcp.TcpResources;

/**
 * What a platform service does with a running agent. Arguments: the agent's RSocket port, then
 * either a URL to fetch through the agent that owns it, or a route and a JSON payload to send it
 * ("null" for none, text that is not JSON is sent as text), optionally followed by "once" for a
 * route that answers once (else "stream") and by "text" or a file to write bytes to (else JSON).
 */
public class AgentClientExample {
    public static void main(String[] args) throws Exception {
        // Agents with a Bitbucket Server tool list its ssh:// clone URL
        URL.setURLStreamHandlerFactory(new SshURLStreamHandlerProvider());
        ObjectMapper cbor = Jackson2ObjectMapperBuilder.cbor().build();
        RSocketRequester requester = RSocketRequester.builder()
                .rsocketStrategies(RSocketStrategies.builder()
                        .encoder(new Jackson2CborEncoder(cbor, MediaType.APPLICATION_CBOR))
                        .decoder(new Jackson2CborDecoder(cbor, MediaType.APPLICATION_CBOR))
                        .build())
                .tcp("127.0.0.1", Integer.parseInt(args[0]));
        AgentRouter router = new AgentRouter(requester, cbor);
        try {
            for (Agent agent : router.allAgents().block()) {
                System.out.println("Agent " + agent.getNickname() + " " + agent.getId() +
                                   (agent.isDirectLocalConnection() ? " (direct local connection)" : ""));
            }
            if (args.length == 2) {
                try (HttpSender.Response response = new AgentHttpSender(router)
                        .send(new HttpSender.Request(new URL(args[1]), new byte[0], HttpSender.Method.GET, Map.of()))) {
                    System.out.println("Status " + response.getCode());
                    System.out.println(new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            } else {
                ObjectMapper json = new ObjectMapper();
                Object payload;
                try {
                    JsonNode node = json.readTree(args[2]);
                    payload = node.isNull() ? null : node;
                } catch (JsonProcessingException notJson) {
                    payload = args[2];
                }
                boolean once = args.length > 3 && args[3].equals("once");
                String output = args.length > 4 ? args[4] : "json";
                Class<?> type = output.equals("json") ? Object.class : output.equals("text") ? String.class : byte[].class;
                Object data = payload;
                Flux<?> answers = router.agents(a -> true).flatMap(agent -> once ?
                        router.retrieveMono(agent, args[1], data, type) : router.retrieveFlux(agent, args[1], data, type));
                try (OutputStream file = type == byte[].class ? Files.newOutputStream(Path.of(output)) : null) {
                    for (Object answer : answers.toIterable()) {
                        if (file != null) {
                            file.write((byte[]) answer);
                        } else {
                            System.out.print(answer instanceof String text ? text : json.writeValueAsString(answer) + "\n");
                        }
                    }
                }
                if (type != Object.class) {
                    System.out.println(type == String.class ? "" : "Wrote " + Files.size(Path.of(output)) + " bytes to " + output);
                }
            }
        } finally {
            router.dispose();
            // exec:java closes this class loader on return, so the connection's event loops end first
            TcpResources.disposeLoopsAndConnectionsLater(Duration.ZERO, Duration.ofSeconds(5)).block();
        }
    }
}
