/*
 * Opens and keeps open an RSocket connection from the agent to the API gateway over a WebSocket,
 * and does so while the object is being constructed. The gateway URI in the configuration supplies
 * the host, the port, the path and optional credentials. The HTTP client comes from
 * WebClientExtensions.configureHttpClient, with an optional proxy. The agent controllers are
 * registered as responders, so the gateway can send requests back over the same connection. The
 * subscription started at the end of the constructor re-establishes the connection each time it
 * closes, retrying every ten seconds, and Micrometer counters record the retries and the
 * disconnections.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.agent.config.AgentConfiguration;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.transport.netty.client.WebsocketClientTransport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.util.retry.Retry;
import reactor.util.retry.RetryBackoffSpec;

@Slf4j
public class ApiGatewayRsocketClient {

    /**
     * Incremented only from the doOnError at the end of the connection chain, that is, when an
     * error gets past the retry.
     */
    private final Counter gatewayDisconnections = Metrics.counter("moderne.agent.gateway.disconnections");
    private final Counter gatewayConnectionRetry = Metrics.counter("moderne.agent.gateway.connect.retry");

    public ApiGatewayRsocketClient(AgentConfiguration agentConfiguration,
                                   RSocketRequester.Builder rsocketRequesterBuilder,
                                   RSocketStrategies strategies,
                                   List<AgentController> agentControllers) {
        URI rsocketServerUri;
        try {
            // A malformed URI is rethrown unchecked, so this client, and the bean built from it,
            // cannot be created.
            rsocketServerUri = new URI(agentConfiguration.getApiGatewayRsocketUri());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // Builds the responder side: requests the gateway sends to the agent are decoded with the
        // given strategies and routed to handler methods on the given controllers.
        SocketAcceptor socketAcceptor = RSocketMessageHandler.responder(strategies, agentControllers.toArray(new Object[0]));
        String sanitizedUri = rsocketServerUri.getUserInfo() != null ? rsocketServerUri.toString()
                .replace(rsocketServerUri.getUserInfo() + "@", "***@") :
                rsocketServerUri.toString();

        // Allows Long.MAX_VALUE attempts, so retries every 10 seconds have no practical limit. The
        // same spec drives both the connector's reconnect and the retryWhen below, so the retry
        // counter and the log line cover both.
        RetryBackoffSpec retryBackoff = Retry.fixedDelay(Long.MAX_VALUE, Duration.ofSeconds(10))
                .doBeforeRetry(
                        retrySignal -> {
                            gatewayConnectionRetry.increment();
                            log.info("Attempting reconnection to API gateway: {}\n{}", sanitizedUri, retrySignal);
                        }
                );

        try {
            String proxyHost = null;
            Integer proxyPort = null;
            if (agentConfiguration.getApiGateway() != null && agentConfiguration.getApiGateway().getProxy() != null)  {
                proxyHost = agentConfiguration.getApiGateway().getProxy().getHost();
                proxyPort = agentConfiguration.getApiGateway().getProxy().getPort();
            }
            // Only the https scheme turns TLS on: it is passed as useSslContext while skipSsl
            // stays false, so certificates are still validated. A port of -1 means the URI gave
            // none, so 443 or 80 is chosen by scheme.
            boolean isSecure = rsocketServerUri.getScheme().equals("https");
            HttpClient httpClient = WebClientExtensions.configureHttpClient(true,
                    false,
                    isSecure,
                    proxyHost,
                    proxyPort)
                    .host(rsocketServerUri.getHost())
                    .port(rsocketServerUri.getPort() ==-1 ? (isSecure ? 443 : 80) : rsocketServerUri.getPort());

            WebsocketClientTransport transport = WebsocketClientTransport.create(httpClient, rsocketServerUri.getPath());


            // Credentials in the URI take precedence over the configured bearer token. They are
            // sent as HTTP Basic, with the user-info text encoded to Base64 from UTF-8.
            String userInfo = rsocketServerUri.getUserInfo();
            if (userInfo != null) {
                String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));

                transport = transport.header(HttpHeaders.AUTHORIZATION, "Basic " + encoded);
            } else if (agentConfiguration.getApiGateway() != null && agentConfiguration.getApiGateway().getBearerToken() != null) {
                // Agents uses bearer token authentication to connect to the API gateway
                transport = transport.header(HttpHeaders.AUTHORIZATION, "Bearer " + agentConfiguration.getApiGateway().getBearerToken());
            }

            // Frames over 16384 bytes are split into fragments. The setup payload is produced by
            // toConnectPayload when the Mono is subscribed, not when this chain is built, and it
            // is sent on the agent setup route. Keepalive frames go out every 20 seconds, and the
            // connection is dropped after 90 seconds plus one millisecond without an answer.
            rsocketRequesterBuilder
                    .rsocketConnector(c ->
                            c.fragment(16384)
                    )

                    .setupData(Mono.fromSupplier(agentConfiguration::toConnectPayload))
                    .rsocketConnector(connector -> connector
                            .keepAlive(Duration.ofSeconds(20), Duration.ofSeconds(90).plus(1, ChronoUnit.MILLIS))
                            .reconnect(retryBackoff)
                            .acceptor(socketAcceptor)
                    )
                    .setupRoute("agent")
                    .transport(transport)

                    .rsocketClient()
                    .source()
                    .flatMap(RSocket::onClose)
                    .repeat()
                    .retryWhen(retryBackoff)
                    .doOnError(t -> {
                        // The source emits the current RSocket, and flatMap waits for it to close;
                        // repeat then resubscribes, which yields a fresh connection. Errors pass
                        // through retryWhen with the same 10-second spec, so this runs only when
                        // an error gets past it.
                        gatewayDisconnections.increment();
                        log.warn("API gateway channel closed", t);
                    }).subscribe();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            // Key store failures from the client-certificate setup are rethrown unchecked, so
            // construction fails.
            throw new RuntimeException(e);
        }
    }
}
