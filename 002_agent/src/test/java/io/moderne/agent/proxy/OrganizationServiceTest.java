/*
 * Runs the full agent against a small local HTTP server acting as the organization service, whose
 * answer for each path is fixed in one handler. /organizations redirects with a relative Location
 * and /id-mapping with an absolute one, while /commit-options answers directly. Any /hop/ path
 * redirects to the next numbered hop without end. The tests read the three routes over RSocket,
 * and they call the controller's recursive fetch directly to check the redirect limit and how an
 * error status is reported.
 */
package io.moderne.agent.proxy;

import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.Application;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rsocket.server.LocalRSocketServerPort;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.server.ResponseStatusException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The organization service as the source: the agent's three routes stream its answers, redirects
 * followed.
 */
@AutoConfigureObservability
@SpringBootTest(classes = Application.class, properties = {
        "spring.rsocket.server.port=0", "server.port=0",
        "moderne.agent.token=t",
        "moderne.agent.apiGatewayRsocketUri=ws://127.0.0.1:1/rsocket",
        "moderne.agent.crypto.symmetricKey=MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY="
})
class OrganizationServiceTest {
    // Counts the redirects issued for /hop/ paths; the redirect-limit test resets it before use.
    static final AtomicInteger hops = new AtomicInteger();
    // Started during class initialization, so its port exists when the dynamic property source
    // reads it.
    static final HttpServer service = start();

    static HttpServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The absolute Location target is built from the port the request arrived on.
                String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
                String location = switch (path) {
                    case "/organizations" -> "/svc/organizations";
                    case "/id-mapping" -> base + "/svc/id-mapping";
                    default -> path.startsWith("/hop/") ? "/hop/" + hops.incrementAndGet() : null;
                };
                String body = switch (path) {
                    case "/", "/svc/organizations" -> "cloneUrl,branch\nhttps://git.example/a,main\n";
                    case "/commit-options" -> "[\"Direct\"]";
                    case "/svc/id-mapping" -> "{\"a\":\"b\"}";
                    default -> null;
                };
                if (location != null) {
                    exchange.getResponseHeaders().add("Location", location);
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A redirect takes precedence over a body, and a path with neither gets 404; an
                // empty body is sent with length -1, meaning no body.
                exchange.sendResponseHeaders(location != null ? 302 : body != null ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void serviceUrl(DynamicPropertyRegistry registry) {
        registry.add("moderne.agent.organization.service.url", () -> "http://127.0.0.1:" + service.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        service.stop(0);
    }

    @Autowired
    RSocketRequester.Builder requesterBuilder;

    @Autowired
    OrganizationController controller;

    @LocalRSocketServerPort
    int port;

    @Test
    void streamsTheServiceAnswersFollowingRedirects() {
        // Connects the autowired builder over TCP to the agent's RSocket port; the requester is
        // disposed in finally.
        RSocketRequester requester = requesterBuilder.tcp("127.0.0.1", port);
        try {
            assertThat(read(requester, "/organizations")).isEqualTo("cloneUrl,branch\nhttps://git.example/a,main\n");
            assertThat(read(requester, "/commit-options")).isEqualTo("[\"Direct\"]");
            assertThat(read(requester, "/id-mapping")).isEqualTo("{\"a\":\"b\"}");
        } finally {
            requester.dispose();
        }
    }

    @Test
    void stopsAfterSixteenRedirectsWithAnEmptyStream() {
        hops.set(0);
        // Starting at depth 0 from /hop/0, the controller follows redirects until it stops, and
        // the stream then completes empty rather than failing.
        assertThat(controller.makeWebClientCallToUriRecursively(URI.create("/hop/0"), "test", 0).collectList().block()).isEmpty();
        // The first request plus sixteen followed redirects, each answered by another redirect,
        // gives 17 counted hops.
        assertThat(hops.get()).isEqualTo(17);
    }

    @Test
    void anErrorStatusFailsTheStreamWithThatStatus() {
        // /absent matches no case, so the server answers 404 and the stream fails with that
        // status.
        assertThatThrownBy(() -> controller.makeWebClientCallToUriRecursively(URI.create("/absent"), "test", 0).blockLast())
                .isInstanceOfSatisfying(ResponseStatusException.class, e -> assertThat(e.getStatusCode().value()).isEqualTo(404));
    }

    private static String read(RSocketRequester requester, String route) {
        // Joins every emitted string, since one answer can arrive as several elements.
        return String.join("", requester.route(route).retrieveFlux(String.class).collectList().block());
    }
}
