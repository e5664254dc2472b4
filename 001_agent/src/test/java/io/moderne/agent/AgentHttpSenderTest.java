package io.moderne.agent;

import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;

import java.io.IOException;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openrewrite.ipc.http.HttpSender;

import static org.assertj.core.api.Assertions.assertThat;

class AgentHttpSenderTest {
    LocalResponder responder = new LocalResponder(List.of(Agent.builder().id(UUID.randomUUID()).directLocalConnection(true)
            .genericHttpToolConfigurations(List.of(tool(new GenericHttpToolConfiguration(), "http://tools.test")))
            .mavenConfigurations(List.of(tool(new MavenConfiguration(), "https://repo.test/maven2")))
            .build()));
    AgentRouter router = responder.router();

    @AfterEach
    void close() {
        router.dispose();
        responder.server.dispose();
    }

    static <T extends HttpToolConfiguration> T tool(T tool, String url) {
        try {
            tool.getClass().getMethod("setUrl", URL.class).invoke(tool, new URL(url));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return tool;
    }

    // a POST when there is a body, else a GET
    static String send(HttpSender sender, String url, String body, int status) throws IOException {
        try (HttpSender.Response response = sender.send(new HttpSender.Request(new URL(url), body.getBytes(),
                body.isEmpty() ? HttpSender.Method.GET : HttpSender.Method.POST, Map.of("X", "x")))) {
            assertThat(response.getCode()).isEqualTo(status);
            return new String(response.getBody().readAllBytes());
        }
    }

    @Test
    void sendsThroughTheAgentThatOwnsTheUrl() throws IOException {
        AgentHttpSender sender = new AgentHttpSender(router);
        assertThat(send(sender, "http://tools.test/a", "hi", 200)).isEqualTo("proxy POST x hi");
        assertThat(send(sender, "https://repo.test/maven2/a.pom", "", 200)).isEqualTo("maven GET x ");
    }

    @Test
    void mapsFailures() throws IOException {
        AgentHttpSender sender = new AgentHttpSender(router);
        assertThat(send(sender, "http://tools.test/down", "", 503)).isEqualTo("proxy GET x ");
        // the maven route fails here and the request is sent again through /proxy
        assertThat(send(sender, "https://repo.test/maven2/fallback.pom", "", 200)).startsWith("proxy GET");
        // no agent owns the host, and it cannot be resolved
        assertThat(send(sender, "http://nohost.invalid/a", "", 404)).isEmpty();
    }

    @Test
    void largeFileIsReadFromATemporaryFileDeletedOnClose() throws IOException {
        AgentHttpSender sender = new AgentHttpSender(router, true);
        List<Path> before = downloads();
        HttpSender.Response response = sender.send(new HttpSender.Request(new URL("http://tools.test/big"), new byte[0], null, Map.of()));
        List<Path> created = downloads().stream().filter(p -> !before.contains(p)).toList();
        assertThat(created).hasSize(1);
        assertThat(new String(response.getBody().readAllBytes())).isEqualTo("proxy GET null ");
        response.close();
        assertThat(created.get(0)).doesNotExist();
        assertThat(send(sender, "http://tools.test/down", "", 503)).isEqualTo("proxy GET x ");
        // the failed download's temporary file is gone too
        assertThat(downloads()).containsExactlyInAnyOrderElementsOf(before);
    }

    static List<Path> downloads() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(p -> p.getFileName().toString().startsWith("agentDownload")).toList();
        }
    }
}
