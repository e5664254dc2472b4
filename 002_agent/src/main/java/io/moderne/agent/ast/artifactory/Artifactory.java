/*
 * Lists and downloads LST jars from an Artifactory server. Listing posts the configured AQL query
 * to /api/search/aql in pages of 10000 and keeps requesting while a page comes back full. It keeps
 * names containing -ast.jar or -lst.jar and turns each into an AstArtifact holding a
 * repo/path/name location and its modified time in epoch milliseconds. Downloads stream the
 * artifact body into a randomly named jar under ~/.moderne/lst, reject empty files, and delete the
 * file on error or cancel. Every request builds its client from a clone of the shared builder and
 * sends the same authorization header.
 */
package io.moderne.agent.ast.artifactory;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.moderne.agent.WebClientExtensions;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.ast.ArtifactRepository;
import io.moderne.agent.ast.AstArtifact;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Slf4j
public class Artifactory extends ArtifactRepository {
    private final ArtifactoryConfiguration configuration;
    private final WebClient.Builder webClientBuilder;
    private final Path downloadPath;

    public Artifactory(ArtifactoryConfiguration configuration, Scheduler astDownloader, WebClient.Builder webClientBuilder) {
        super(astDownloader);
        this.configuration = configuration;
        // The codec limit of 4 * 1024 * 1024 = 4,194,304 bytes caps responses decoded in memory,
        // such as an AQL results page or an error body; the download body is streamed as buffers
        // and not aggregated.
        this.webClientBuilder = WebClientExtensions.forTool(webClientBuilder, configuration, true)
                .exchangeStrategies(ExchangeStrategies.builder()
                        .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(4 * 1024 * 1024))
                        .build());

        this.downloadPath = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("lst");

        // The folder is created once, at construction; if that fails, construction throws
        // UncheckedIOException.
        if(Files.notExists(downloadPath)) {
            try {
                Files.createDirectories(downloadPath);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to create folder to download LSTs in: " + downloadPath, e);
            }
        }
        // Reports free and total space of the volume holding the download folder to the global
        // registry, tagged so it can be told apart from other disk metrics.
        new DiskSpaceMetrics(downloadPath.toFile(), Tags.of("use", "Artifactory LST downloads"))
                .bindTo(Metrics.globalRegistry);
    }

    /**
     * A malformed configured URL surfaces as an unchecked exception rather than a checked one.
     */
    @Override
    public URI getUrl() {
        try {
            return configuration.getUrl().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime modifiedAfter, @Nullable ZonedDateTime modifiedBefore) {
        // When Artifactory is not configured as an LST source, no request is made and the stream
        // completes empty.
        if (!configuration.isAstSource()) {
            return Flux.empty();
        }

        // query from two hours before the requested start
        ZonedDateTime earliestIndex = modifiedAfter == null ? ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()) :
                modifiedAfter.minusHours(2);

        // Without an upper bound the query ends at the moment of the call.
        ZonedDateTime latestIndex = modifiedBefore == null ? ZonedDateTime.now() : modifiedBefore;

        return fetchPage(configuration, earliestIndex, latestIndex, null)
                .expand(resultsPage -> {
                    var range = resultsPage.getRange();
                    // A page is treated as full when its item total equals the limit. For example,
                    // 10000 of 10000 triggers another request, while 7342 ends paging. If the last
                    // page holds exactly 10000, one more request returns zero items and stops.
                    if (range.getLimit() == range.getTotal()) {
                        return fetchPage(configuration, earliestIndex, latestIndex, resultsPage);
                    } else {
                        return Mono.empty();
                    }
                })
                .map(AqlSearchResultsPage::getResults).flatMap(Flux::fromIterable)
                .filter(aqlItem -> aqlItem.getName().contains("-ast.jar") || aqlItem.getName().contains("-lst.jar"))
                .map(result -> {
                    try {
                        // Repo "libs", path "org/foo" and name "foo-ast.jar" give the location
                        // "libs/org/foo/foo-ast.jar".
                        return new AstArtifact(configuration.getUrl().toURI(),
                                result.getRepo() + "/" + result.getPath() + "/" + result.getName(),
                                result.getModified().toInstant().toEpochMilli());
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * The request body is the configured AQL text with .offset(n).limit(10000) appended. An error
     * status logs the response body and fails the Mono with the status code.
     */
    private Mono<AqlSearchResultsPage> fetchPage(ArtifactoryConfiguration artifactory, ZonedDateTime modifiedAfter, ZonedDateTime modifiedBefore,
                                                 @Nullable AqlSearchResultsPage lastPage) {
        // This check only runs when assertions are enabled in the JVM.
        assert artifactory.getAstQueryFilters() != null;
        // The offset is 0 for the first page. Each later page starts at the endPos of the previous
        // range (its startPos plus the items it held), e.g. 20000 after a second full page.
        return webClientBuilder.clone()
                .baseUrl(artifactory.getUrl().toString())
                .build()
                .post().uri("/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .header(HttpHeaders.AUTHORIZATION, buildAuthHeader(artifactory))
                .bodyValue(
                        artifactory.getAqlQuery(modifiedAfter, modifiedBefore) +
                                ".offset(" + (lastPage == null ? 0 : lastPage.getRange().getEndPos()) + ").limit(10000)"
                )
                .retrieve()
                .onStatus(HttpStatusCode::isError, resp -> resp.bodyToMono(String.class)
                        .flatMap(response -> {
                            log.error(response);
                            return Mono.error(new RuntimeException("Failed to query artifactory for LSTs: " + resp.statusCode()));
                        }))
                .bodyToMono(AqlSearchResultsPage.class)
                .doOnNext(page -> log.debug("Fetched {} LSTs from artifactory", page.getRange().getTotal()));
    }

    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // A fresh UUID name means concurrent downloads, even of one artifact, write to separate
        // files.
        Path file = downloadPath.resolve(UUID.randomUUID() + ".jar");

        // Deferring means the HTTP request and the file write start only when the result is
        // subscribed to.
        return Mono.defer(() -> DataBufferUtils.write(downloadAst(configuration, astArtifact.getLocation()), file)
                        .then(Mono.fromCallable(() -> {
                            // The length is checked after the write completes. A zero-length file
                            // raises an error, which the handler below turns into deleting the
                            // file.
                            if(file.toFile().length() == 0) {
                                throw new RuntimeException("LST file length is zero for " + astArtifact.getLocation());
                            }
                            return file;
                        }))
                        .doOnError(e -> {
                            deleteLst(file);
                            log.error("Error downloading LST {}", astArtifact.getLocation(), e);
                        }))
                .doOnCancel(() -> deleteLst(file));
    }

    /**
     * replacePath discards the template path and joins the base URL's path with the location. For
     * example, base path "/artifactory" and location "libs/a/b-ast.jar" give
     * "/artifactory/libs/a/b-ast.jar".
     */
    private Flux<DataBuffer> downloadAst(ArtifactoryConfiguration artifactory, String astArtifactLocation) {
        return webClientBuilder.clone()
                .baseUrl(artifactory.getUrl().toString())
                .build()
                .get().uri("/{download}",
                        uri -> uri.replacePath(artifactory.getUrl().getPath() + "/" + astArtifactLocation).build())
                .header(HttpHeaders.AUTHORIZATION, buildAuthHeader(artifactory))
                .retrieve()
                .onStatus(HttpStatusCode::isError, resp -> resp.bodyToMono(String.class)
                        .flatMap(response -> {
                            log.error("WebClient error downloading LST. Response body: {}", response);
                            return Mono.error(new RuntimeException("Failed to download artifact " + astArtifactLocation + " with status " + resp.statusCode()));
                        }))
                .toEntityFlux(DataBuffer.class)
                .flatMapMany(response -> {
                    // Content-Length must be positive; a missing header reads as -1, so responses
                    // without a declared length are rejected along with empty ones.
                    if (response.getHeaders().getContentLength() > 0 && response.getBody() != null) {
                        return response.getBody();
                    }
                    return Flux.error(new IllegalStateException("Artifactory returned no content for " + astArtifactLocation + " with status " + response.getStatusCode()));
                });
    }

    /**
     * A bearer token takes precedence. Otherwise Basic auth is sent as Base64 of
     * "username:password" in UTF-8, for example "u:p" becomes "Basic dTpw".
     */
    private String buildAuthHeader(ArtifactoryConfiguration artifactory) {
        return artifactory.getBearerToken() != null ?
                "Bearer " + artifactory.getBearerToken() :
                "Basic " + Base64.getEncoder().encodeToString((artifactory.getUsername() + ":" + artifactory.getPassword()).getBytes(StandardCharsets.UTF_8));
    }
}
