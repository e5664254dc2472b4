/*
 * Checks how the organization controller serves the repos CSV from a local file, an http URL or an
 * s3 URI. Each case builds a small context that binds only AgentConfiguration with the location
 * set, so the configuration's start-up checks run. When the context starts, an
 * OrganizationController is built from the bound configuration, and its getOrganizations stream is
 * joined and compared with the CSV text. Locations that should fail are checked by walking the
 * start-up failure's cause chain for the expected message. The s3 case starts a separate local
 * S3-compatible server process and sets aws.* system properties pointing at it only for that test.
 */
package io.moderne.agent.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.config.AgentConfiguration;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The repos CSV from a file, an http URL or an s3 URI: the settings are bound and checked as at
 * start-up, then the controller is built from them.
 */
class OrganizationReposCsvTest {
    /**
     * A header line plus one row; every successful read must return exactly this text.
     */
    static final String CSV = "cloneUrl,branch\nhttps://git.example/a,main\n";

    @TempDir
    Path dir;

    @EnableConfigurationProperties(AgentConfiguration.class)
    static class Config {
    }

    /**
     * The token, gateway URI and symmetric key are set so binding succeeds; only reposCsv changes
     * between cases.
     */
    static ApplicationContextRunner runner(String location) {
        return new ApplicationContextRunner()
                .withUserConfiguration(Config.class)
                .withPropertyValues("moderne.agent.token=t",
                        "moderne.agent.apiGatewayRsocketUri=ws://127.0.0.1:1/rsocket",
                        "moderne.agent.crypto.symmetricKey=MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=",
                        "moderne.agent.organization.reposCsv=" + location);
    }

    static void withReposCsv(String location, Consumer<OrganizationController> body) {
        // The controller is built by hand rather than taken from the context, so the configuration
        // bean is the only bean needed.
        runner(location).run(context -> body.accept(new OrganizationController(
                context.getBean(AgentConfiguration.class), WebClient.builder(), new ObjectMapper())));
    }

    static String organizations(OrganizationController controller) {
        // Joins every buffer of the stream and decodes the result as UTF-8; an error in the stream
        // is thrown from block().
        return DataBufferUtils.join(controller.getOrganizations())
                .map(buffer -> buffer.toString(StandardCharsets.UTF_8)).block();
    }

    /**
     * The start-up failure's messages, causes included.
     */
    static String startupFailure(String location) {
        StringBuilder messages = new StringBuilder();
        runner(location).run(context -> {
            assertThat(context).hasFailed();
            // Follows getCause until null, so a message wrapped several levels deep still matches.
            for (Throwable t = context.getStartupFailure(); t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
        });
        return messages.toString();
    }

    @Test
    void streamsAFile() throws Exception {
        Path csv = Files.writeString(dir.resolve("repos.csv"), CSV);
        withReposCsv(csv.toString(), controller -> assertThat(organizations(controller)).isEqualTo(CSV));
    }

    @Test
    void aMissingOrEmptyFileStopsStartup() throws Exception {
        Path empty = Files.createFile(dir.resolve("empty.csv"));
        // A missing file, an empty file and an ftp URL each stop start-up, each with its own
        // message.
        assertThat(startupFailure(dir.resolve("none.csv").toString())).contains("none.csv provided by moderne.agent.organization.reposCsv is not readable");
        assertThat(startupFailure(empty.toString())).contains("empty.csv provided by moderne.agent.organization.reposCsv is empty");
        assertThat(startupFailure("ftp://127.0.0.1/repos.csv")).contains("is not a valid URI. Only http, https, and s3 are allowed");
    }

    @Test
    void fetchesAnHttpUrlAndFailsWithItsErrorStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = CSV.getBytes(StandardCharsets.UTF_8);
            // Only /gone.csv answers 410, still sending the CSV as its body; the test expects the
            // status, not the body, to reach the caller.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone.csv") ? 410 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            withReposCsv(base + "/repos.csv", controller -> assertThat(organizations(controller)).isEqualTo(CSV));
            // The 410 surfaces only when the stream is read, as a ResponseStatusException carrying
            // that status.
            withReposCsv(base + "/gone.csv", controller -> assertThatThrownBy(() -> organizations(controller))
                    .isInstanceOfSatisfying(ResponseStatusException.class, e -> assertThat(e.getStatusCode().value()).isEqualTo(410)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void readsAnS3Object() throws Exception {
        // Picks two free ports, one for the server process's HTTPS listener and one for its HTTP
        // listener.
        int https = freePort();
        int http = freePort();
        // Runs the jar with the same java executable as this test when that is known, otherwise
        // "java" from the path; output is discarded and bucket1 is created at start.
        Process s3 = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-jar",
                new File("target/s3mock/s3mock.jar").getAbsolutePath(),
                "--server.port=" + https, "--com.adobe.testing.s3mock.httpPort=" + http,
                "--com.adobe.testing.s3mock.domain.initialBuckets=bucket1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Map<String, String> aws = Map.of("aws.endpointUrl", "http://127.0.0.1:" + http, "aws.region", "us-east-1",
                "aws.accessKeyId", "key", "aws.secretAccessKey", "secret");
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest put = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/bucket1/org/repos.csv"))
                    .PUT(HttpRequest.BodyPublishers.ofString(CSV)).build();
            // Retries the PUT every 500 ms until it returns 200; a connection failure counts as
            // not yet listening and fails the test only once 180 seconds have passed.
            for (long deadline = System.currentTimeMillis() + 180_000; ; Thread.sleep(500)) {
                try {
                    if (client.send(put, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                        break;
                    }
                } catch (java.io.IOException notYetListening) {
                    assertThat(System.currentTimeMillis()).isLessThan(deadline);
                }
            }
            // The properties are set only after the object is uploaded, and they are cleared in
            // finally so later tests see none of them.
            aws.forEach(System::setProperty);
            withReposCsv("s3://bucket1/org/repos.csv", controller -> assertThat(organizations(controller)).isEqualTo(CSV));
            // An absent key stops start-up with a connection message that names the URI.
            assertThat(startupFailure("s3://bucket1/org/none.csv")).contains("Cannot connect to s3://bucket1/org/none.csv");
        } finally {
            aws.keySet().forEach(System::clearProperty);
            // destroy is followed by waitFor, so the process has ended before the next test runs.
            s3.destroy();
            s3.waitFor();
        }
    }

    @Test
    void isUriAcceptsOnlyHttpHttpsAndS3() {
        // The scheme check ignores case; a drive letter such as C: is not taken as a scheme, and
        // ftp is rejected.
        assertThat(OrganizationController.isUri("HTTPS://host/repos.csv")).isTrue();
        assertThat(OrganizationController.isUri("s3://bucket/key")).isTrue();
        assertThat(OrganizationController.isUri("C:/repos.csv")).isFalse();
        assertThat(OrganizationController.isUri("C:\\repos.csv")).isFalse();
        assertThat(OrganizationController.isUri("/tmp/repos.csv")).isFalse();
        assertThat(OrganizationController.isUri("ftp://host/repos.csv")).isFalse();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a port; the socket is closed on return, so only
        // the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
