/*
 * Starts the whole agent application with its RSocket server on a random port and drives pip and
 * NuGet installs over the CBOR-encoded RSocket routes. Before the context starts, the dynamic
 * property source publishes a wheel into only the second of two local pip indexes. It also writes
 * a one-entry .nupkg into a temporary feed directory, then points the agent's pip and nuget
 * settings at these sources. Each test installs a package and checks which source answered. It
 * then downloads the resulting zip, expects a second download of the same result to fail with a
 * message naming the download file, and lists the first zip's entry names.
 */
package io.moderne.agent.packagemanagement;

import io.moderne.agent.Application;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rsocket.server.LocalRSocketServerPort;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Pip and NuGet installs through the agent's RSocket routes: install from the configured sources,
 * then download the zip once.
 */
@AutoConfigureObservability(tracing = false)
@SpringBootTest(classes = Application.class, properties = {
        "spring.rsocket.server.port=0", "server.port=0", "spring.graphql.schema.inspection.enabled=false",
        "moderne.agent.token=t", "moderne.agent.recipe.useOnlyConfigured=true"})
class PackageInstallThroughAgentTest {
    // A random eight-character suffix keeps each run's package id distinct from any directory of
    // that name under the per-user nuget folder that the after-all step deletes.
    static final String NUGET_ID = "routedpkg" + UUID.randomUUID().toString().substring(0, 8);
    static Path feed;

    @LocalRSocketServerPort
    int port;

    @DynamicPropertySource
    static void sources(DynamicPropertyRegistry registry) throws IOException {
        // Only "routes-second" gets the project; "routes-first" is configured as the first index
        // but holds nothing, so the pip test expects the result's indexUrl to be the second index.
        PypiIndex.publish("routes-second", "routed-pkg", "1.0.0");
        feed = Files.createTempDirectory("feed");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(feed.resolve(NUGET_ID + ".1.0.0.nupkg")))) {
            zip.putNextEntry(new ZipEntry("lib/net8.0/" + NUGET_ID + ".dll"));
            zip.write(1);
        }
        // The gateway URI reuses the port of the local index server, so the address is on this
        // machine; nothing here checks what the agent does with it.
        registry.add("moderne.agent.apiGatewayRsocketUri", () -> "ws://127.0.0.1:%d/rsocket".formatted(PypiIndex.port()));
        registry.add("moderne.agent.crypto.symmetricKey", () -> Base64.getEncoder().encodeToString(new byte[32]));
        registry.add("moderne.agent.pypi[0].url", () -> PypiIndex.url("routes-first"));
        registry.add("moderne.agent.pypi[1].url", () -> PypiIndex.url("routes-second"));
        // The NuGet source is a file: URL to the temporary directory, with connectivity validation
        // turned off for it.
        registry.add("moderne.agent.nuget[0].url", () -> "file:" + feed);
        registry.add("moderne.agent.nuget[0].skipValidateConnectivity", () -> "true");
    }

    @AfterAll
    static void dropFromNugetCache() throws IOException {
        // Removes the per-user cache directory named by the random id, then the temporary feed.
        FileUtils.deleteRecursively(Path.of(System.getProperty("user.home"), ".moderne", "nuget", NUGET_ID));
        FileUtils.deleteRecursively(feed);
    }

    @Test
    void pipInstallsFromTheSecondIndexAndDownloadsOnce() throws IOException {
        PackageInstallToZipResult installed = install("/pip/install", "routed-pkg");
        assertThat(installed.packageName()).isEqualTo("routed-pkg");
        assertThat(installed.version()).isEqualTo("1.0.0");
        assertThat(installed.indexUrl()).isEqualTo(PypiIndex.url("routes-second"));
        // The entry names follow from the wheel PypiIndex builds: the module name swaps '-' for
        // '_', and the dist-info folder carries the version.
        assertThat(downloadOnce("/pip/download", installed)).contains("routed_pkg/__init__.py", "routed_pkg-1.0.0.dist-info/METADATA");
    }

    @Test
    void nugetInstallsFromTheFeedAndDownloadsOnce() throws IOException {
        PackageInstallToZipResult installed = install("/nuget/install", NUGET_ID);
        assertThat(installed.version()).isEqualTo("1.0.0");
        assertThat(installed.indexUrl()).isEqualTo("file:" + feed);
        // The downloaded zip places the .dll under <id>/<version>/, followed by the path it had
        // inside the .nupkg, lib/net8.0/.
        assertThat(downloadOnce("/nuget/download", installed)).contains("%s/1.0.0/lib/net8.0/%s.dll".formatted(NUGET_ID, NUGET_ID));
    }

    // A fresh requester for each call, over plain TCP to the agent's random RSocket port, with
    // CBOR codecs in both directions.
    private RSocketRequester requester() {
        return RSocketRequester.builder()
                .rsocketStrategies(RSocketStrategies.builder().encoder(new Jackson2CborEncoder()).decoder(new Jackson2CborDecoder()).build())
                .tcp("127.0.0.1", port);
    }

    private PackageInstallToZipResult install(String route, String name) {
        // The command carries no version; the tests expect 1.0.0 back, the only version either
        // source offers.
        return requester().route(route).data(new PackageInstallCommand(name, null)).retrieveMono(PackageInstallToZipResult.class).block();
    }

    private List<String> downloadOnce(String route, PackageInstallToZipResult installed) throws IOException {
        byte[] zip = download(route, installed);
        // Downloading is one-shot: a second request for the same result must fail, with a message
        // containing the file name the result reports.
        assertThatThrownBy(() -> download(route, installed)).hasMessageContaining(installed.determineDownloadFilename());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the names are collected; entry contents are never read.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private byte[] download(String route, PackageInstallToZipResult installed) {
        // Joins every streamed buffer into one before copying it out as a byte array.
        DataBuffer joined = DataBufferUtils.join(requester().route(route).data(installed).retrieveFlux(DataBuffer.class)).block();
        byte[] bytes = new byte[joined.readableByteCount()];
        joined.read(bytes);
        return bytes;
    }
}
