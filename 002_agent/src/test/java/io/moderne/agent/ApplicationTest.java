package io.moderne.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.config.AgentConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rsocket.server.LocalRSocketServerPort;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The agent's real application context on random ports, connected to a test gateway.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.rsocket.server.port=0",
        "spring.graphql.schema.inspection.enabled=false",
        "moderne.agent.token=agent-token",
        "moderne.agent.nickname=test-agent",
        "moderne.agent.apiGateway.bearerToken=gateway-token",
        "moderne.agent.crypto.symmetricKey=AAAAAAAAAAAAAAAAAAAAAA==",
})
@AutoConfigureObservability(tracing = false)
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {
    static TestGateway gateway = new TestGateway(0);
    static TestGateway.Connection connection;
    static HttpServer tool;

    @Autowired
    AgentConfiguration agentConfiguration;
    @Autowired
    RSocketRequester.Builder requesterBuilder;
    @LocalRSocketServerPort
    int rsocketPort;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        tool = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tool.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tool.start();
        registry.add("moderne.agent.httpTool[0].url", () -> "http://127.0.0.1:" + tool.getAddress().getPort());
        registry.add("moderne.agent.apiGatewayRsocketUri", () -> "ws://127.0.0.1:" + gateway.port() + "/rsocket");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
        tool.stop(0);
    }

    static synchronized TestGateway.Connection connection() throws InterruptedException {
        if (connection == null) {
            connection = gateway.next(60);
        }
        return connection;
    }

    /**
     * A requester on the agent's own RSocket port, and the gateway's requester on the agent's connection.
     */
    List<RSocketRequester> requesters() throws InterruptedException {
        return List.of(requesterBuilder.tcp("127.0.0.1", rsocketPort), connection().agent());
    }

    @Test
    void startsAndLogsVersion(CapturedOutput output) {
        assertThat(output).contains("Moderne agent version: ");
    }

    @Test
    void connectsToGatewayAndReconnects() throws InterruptedException {
        TestGateway.Connection first = connection();
        assertThat(first.authorization()).isEqualTo("Bearer gateway-token");
        assertThat(first.payload().get("bearerToken").asText()).isEqualTo("agent-token");
        assertThat(first.payload().get("nickname").asText()).isEqualTo("test-agent");
        assertThat(first.payload().at("/genericHttpToolConfigurations/0/url").asText())
                .isEqualTo("http://127.0.0.1:" + tool.getAddress().getPort());
        assertThat(first.agent().route("/ping").retrieveMono(Boolean.class).block()).isTrue();

        int port = gateway.port();
        gateway.stop();
        gateway = new TestGateway(port);
        connection = gateway.next(60);
        assertThat(connection).isNotNull();
        assertThat(connection.agent().route("/ping").retrieveMono(Boolean.class).block()).isTrue();
    }

    @Test
    void ping() throws InterruptedException {
        for (RSocketRequester requester : requesters()) {
            assertThat(requester.route("/ping").retrieveMono(Boolean.class).block()).isTrue();
        }
    }

    @Test
    void metricsCarryCommonTags() throws InterruptedException {
        for (RSocketRequester requester : requesters()) {
            String scrape = requester.route("/metrics/prometheus").retrieveMono(String.class).block();
            assertThat(scrape)
                    .contains("instance_display_name=\"test-agent\"")
                    .contains("id=\"" + agentConfiguration.getId() + "\"")
                    .endsWith("# EOF\n");
        }
    }

    @Test
    void agentsListsThisAgentUnlessETagIsCurrent() throws InterruptedException {
        for (RSocketRequester requester : requesters()) {
            AllAgents all = requester.route("/agents").data(UUID.randomUUID()).retrieveMono(AllAgents.class).block();
            assertThat(all.getAgents()).singleElement().satisfies(agent -> {
                assertThat(agent.getId()).isEqualTo(agentConfiguration.getId());
                assertThat(agent.isDirectLocalConnection()).isTrue();
            });
            assertThat(requester.route("/agents").data(all.getETag()).retrieveMono(AllAgents.class).block()).isNull();
        }
    }

    @Test
    void configurationReturnsConnectPayload(@Autowired WebTestClient client) {
        client.get().uri("/configuration").exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.nickname").isEqualTo("test-agent")
                .jsonPath("$.genericHttpToolConfigurations[0].url")
                .isEqualTo("http://127.0.0.1:" + tool.getAddress().getPort());
    }
}
