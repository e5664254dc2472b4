/*
 * Checks each start-up validation rule of moderne.agent.* by binding a known-good configuration
 * with one setting removed or changed, then asserting the start-up failure message, or that the
 * context starts. A local HTTP server stands in for an HTTP tool and a reachable CSV host, and a
 * shared temp folder holds the CSV files. settings builds the property map, start binds it to
 * AgentConfiguration, and the two parameterized tests run it.
 */
package io.moderne.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Each moderne.agent.* rule, one setting changed at a time from a good configuration.
 */
class AgentConfigurationValidationTest {
    /**
     * Answers 200 with no body to any path, so URLs under it pass connectivity checks.
     */
    static HttpServer tool;
    static String toolUrl;
    @TempDir
    static Path dir;

    @BeforeAll
    static void startTool() throws IOException {
        // Port 0 makes the server take a free port, read back for toolUrl.
        tool = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tool.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tool.start();
        toolUrl = "http://127.0.0.1:" + tool.getAddress().getPort();
        // repos.csv has only a header line, and empty.csv has zero bytes, for the not-empty rule.
        Files.writeString(dir.resolve("repos.csv"), "cloneUrl,branch\n");
        Files.writeString(dir.resolve("empty.csv"), "");
    }

    @AfterAll
    static void stopTool() {
        tool.stop(0);
    }

    /**
     * Starts from the four settings that pass validation. TOOL and DIR in the value become the
     * server URL and temp folder; "-" removes the key instead. For example ("moderne.agent.token",
     * "-") yields the map without the token. The copy into a HashMap is needed because Map.of is
     * immutable.
     */
    static Map<String, String> settings(String key, String value) {
        Map<String, String> settings = new HashMap<>(Map.of(
                "moderne.agent.token", "t",
                "moderne.agent.apiGatewayRsocketUri", "ws://127.0.0.1:1/rsocket",
                "moderne.agent.crypto.symmetricKey", "AAAAAAAAAAAAAAAAAAAAAA==",
                "moderne.agent.httpTool[0].url", toolUrl));
        value = value.replace("TOOL", toolUrl).replace("DIR", dir.toString());
        if (value.equals("-")) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
        return settings;
    }

    /**
     * Runs a context that binds the settings to AgentConfiguration, as start-up does.
     */
    static ApplicationContextRunner start(Map<String, String> settings) {
        // Settings only enables the properties binding, so validation runs without the rest of the
        // agent.
        return new ApplicationContextRunner()
                .withUserConfiguration(Settings.class)
                .withPropertyValues(settings.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));
    }

    @EnableConfigurationProperties(AgentConfiguration.class)
    static class Settings {
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "moderne.agent.token                       | -                      | moderne.agent.token is required",
            "moderne.agent.apiGatewayRsocketUri        | -                      | moderne.agent.apiGatewayRsocketUri is required",
            "moderne.agent.crypto.symmetricKey         | -                      | moderne.agent.crypto is required",
            "moderne.agent.crypto.symmetricKey         | not!base64             | Symmetric key is not valid base64",
            "moderne.agent.crypto.symmetricKey         | AAAA                   | decodes to 3 bytes",
            "moderne.agent.httpTool[0].url             | TOOL/                  | URL should not end with a slash.",
            "moderne.agent.httpTool[0].url             | http://no-such.invalid | URL host cannot be resolved.",
            "moderne.agent.httpTool[0].url             | http://127.0.0.1:1     | Cannot connect to http://127.0.0.1:1",
            "moderne.agent.repositoryGroupFilePath     | groups.txt             | must be a JSON file",
            "moderne.agent.organization.reposCsv       | DIR/missing.csv        | missing.csv provided by moderne.agent.organization.reposCsv is not readable",
            "moderne.agent.organization.reposCsv       | DIR/empty.csv          | empty.csv provided by moderne.agent.organization.reposCsv is empty",
            "moderne.agent.organization.reposCsv       | ftp://host/repos.csv   | is not a valid URI. Only http, https, and s3 are allowed",
            "moderne.agent.organization.reposCsv       | http://127.0.0.1:1/r   | Cannot connect to http://127.0.0.1:1/r",
    })
    void rejects(String key, String value, String message) {
        // The root cause is checked because the binding wraps the validation error.
        start(settings(key, value)).run(context -> assertThat(context.getStartupFailure())
                .rootCause().hasMessageContaining(message));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "moderne.agent.httpTool[0].url                       | TOOL",
            "moderne.agent.httpTool[0].skipValidateConnectivity  | true",
            "moderne.agent.repositoryGroupFilePath               | groups.json",
            "moderne.agent.organization.reposCsv                 | DIR/repos.csv",
            "moderne.agent.organization.reposCsv                 | TOOL/repos.csv",
    })
    void accepts(String key, String value) {
        Map<String, String> settings = settings(key, value);
        if (key.endsWith("skipValidateConnectivity")) {
            // The URL points at port 1 with nothing listening, so the context starts only because
            // the connectivity check is skipped.
            settings.put("moderne.agent.httpTool[0].url", "http://127.0.0.1:1");
        }
        start(settings).run(context -> assertThat(context).hasNotFailed().hasSingleBean(AgentConfiguration.class));
    }
}
