package io.moderne.agent;

import static org.assertj.core.api.Assertions.assertThat;

import io.moderne.agent.config.AgentConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.messaging.rsocket.RSocketRequester;

class ApiGatewayRsocketClientTest {

    @Test
    void userInfoInUriGivesBasicAuthOverBearerToken() throws InterruptedException {
        TestGateway gateway = new TestGateway(0);
        try {
            AgentConfiguration configuration = new Binder(new MapConfigurationPropertySource(Map.of(
                    "moderne.agent.token", "t",
                    "moderne.agent.apiGateway.bearerToken", "gateway-token",
                    "moderne.agent.apiGatewayRsocketUri", "ws://user:secret@127.0.0.1:" + gateway.port() + "/rsocket")))
                    .bind("moderne.agent", AgentConfiguration.class).get();
            new ApiGatewayRsocketClient(configuration, RSocketRequester.builder().rsocketStrategies(TestGateway.CBOR),
                    TestGateway.CBOR, List.of(new PingRsocketController()));

            TestGateway.Connection connection = gateway.next(30);
            assertThat(connection.authorization()).isEqualTo("Basic " +
                    Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)));
            assertThat(connection.agent().route("/ping").retrieveMono(Boolean.class).block()).isTrue();
        } finally {
            gateway.stop();
        }
    }
}
