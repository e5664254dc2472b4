/*
 * Runs the /maven proxy path end to end: a test RSocket client sends request metadata to the
 * agent, which fetches from a local HTTP repository through the configured POM cache. Subclasses
 * pick the cache kind and say whether it caches. The repository server counts hits per path in a
 * static map, and the test compares those counts with what the cache should save. The server is
 * started in the dynamic property method because that runs before the Spring context, and the
 * agent needs its URL when binding.
 */
package io.moderne.agent.maven;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import reactor.core.publisher.Flux;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The /maven scenario against a local repository, run by one subclass per POM cache kind. The agent
 * needs its Prometheus registry, which tests leave out unless observability is on.
 */
@AutoConfigureObservability(tracing = false)
@SpringBootTest(properties = {"spring.rsocket.server.port=0", "moderne.agent.token=t"})
abstract class MavenProxyScenario {
    // Concurrent map because the server handles requests on its own threads; static and shared by
    // all subclasses.
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = Map.of(
            "/g/a/1/a-1.pom", "<project/>".getBytes(),
            "/g/a/maven-metadata.xml", "<metadata/>".getBytes(),
            "/g/a/1/a-1.jar", new byte[300_000]);
    static HttpServer repo;

    @DynamicPropertySource
    static void repository(DynamicPropertyRegistry registry) throws Exception {
        repo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        repo.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        repo.start();
        int closedPort;
        // Binding and closing a socket gives a port with nothing listening, so the gateway
        // connection cannot reach anything.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + repo.getAddress().getPort();
        registry.add("moderne.agent.maven[0].url", () -> url);
        // A list binds from one property source, so the whole entry is set here.
        registry.add("moderne.agent.maven[0].astSource", () -> "false");
        registry.add("moderne.agent.apiGatewayRsocketUri", () -> "ws://127.0.0.1:" + closedPort + "/rsocket");
        // A base64 32-byte key satisfies the crypto setting.
        registry.add("moderne.agent.crypto.symmetricKey", () -> Base64.getEncoder().encodeToString(new byte[32]));
    }

    @AfterAll
    static void stop() {
        repo.stop(0);
    }

    // The real port behind spring.rsocket.server.port=0.
    @Value("${local.rsocket.server.port}")
    int port;
    @Autowired
    RSocketRequester.Builder requesterBuilder;
    @Autowired
    @Qualifier("cborMapper")
    ObjectMapper cbor;
    @Autowired
    MavenCache cache;

    abstract Class<? extends MavenCache> expectedCache();

    abstract boolean caches();

    @Test
    void servesThroughTheConfiguredCache() throws Exception {
        assertThat(cache).isInstanceOf(expectedCache());
        // Cleared because earlier subclasses in the same JVM leave counts behind.
        hits.clear();
        RSocketRequester agent = requesterBuilder.tcp("127.0.0.1", port);
        // A caching setup reaches the origin once per path over two rounds; without caching it
        // reaches it twice.
        int once = caches() ? 1 : 2;
        for (int i = 0; i < 2; i++) {
            assertThat(fetch(agent, "/g/a/1/a-1.pom")).isEqualTo("<project/>".getBytes());
            assertThat(fetch(agent, "/g/a/maven-metadata.xml")).isEqualTo("<metadata/>".getBytes());
            // The 404 is fetched twice as well, so a caching setup must also remember not-found.
            assertThat(fetch(agent, "/g/a/2/a-2.pom")).isNull();
            assertThat(fetch(agent, "/g/a/1/a-1.jar")).hasSize(300_000);
        }
        assertThat(hits.get("/g/a/1/a-1.pom")).hasValue(once);
        assertThat(hits.get("/g/a/maven-metadata.xml")).hasValue(once);
        assertThat(hits.get("/g/a/2/a-2.pom")).hasValue(once);
        // Jars reach the origin on both rounds with every cache kind.
        assertThat(hits.get("/g/a/1/a-1.jar")).hasValue(2);

        // After the flush the POM is fetched again, adding exactly one origin hit.
        assertThat(agent.route("/maven/pom/cache/flush").retrieveMono(Boolean.class).block()).isTrue();
        fetch(agent, "/g/a/1/a-1.pom");
        assertThat(hits.get("/g/a/1/a-1.pom")).hasValue(once + 1);
        agent.dispose();
    }

    /**
     * The body, or null for a bodyless 404.
     */
    byte[] fetch(RSocketRequester agent, String path) throws Exception {
        // The request targets the local repository URL, which the agent proxies.
        URI uri = URI.create("http://127.0.0.1:" + repo.getAddress().getPort() + path);
        byte[] meta = cbor.writeValueAsBytes(new ProxyRequestMeta(HttpMethod.GET, uri, new HttpHeaders()));
        List<DataBuffer> frames = agent.route("/maven")
                .data(Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(meta)), DataBuffer.class)
                .retrieveFlux(DataBuffer.class).collectList().block();
        // The first frame is the CBOR response metadata; the remaining frames carry the body and
        // are released once copied.
        ProxyResponseMeta response = cbor.readValue(frames.get(0).asInputStream(), ProxyResponseMeta.class);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (DataBuffer frame : frames.subList(1, frames.size())) {
            body.write(frame.asInputStream().readAllBytes());
            DataBufferUtils.release(frame);
        }
        // A 404 must arrive with no body frames.
        if (response.getStatus() == HttpStatus.NOT_FOUND) {
            assertThat(body.size()).isZero();
            return null;
        }
        assertThat(response.getStatus()).isEqualTo(HttpStatus.OK);
        return body.toByteArray();
    }
}
