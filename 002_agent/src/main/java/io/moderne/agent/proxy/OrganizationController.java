/*
 * Answers the /organizations, /commit-options and /id-mapping message routes by streaming raw
 * bytes. For /organizations, when a repos CSV location is configured, the CSV is read from S3,
 * over HTTP(S) or from a local file; otherwise it comes from the organization service. The other
 * two routes use the service only and yield nothing without it. Service calls follow redirects by
 * hand through makeWebClientCallToUriRecursively, which counts them. The constructor reads the
 * configuration once, and it creates an S3 client only when the CSV location is an s3 URI.
 */
package io.moderne.agent.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Timer;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentController;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.OrganizationConfiguration;
import io.moderne.agent.OrganizationSourceConfiguration;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;

@Controller
@Slf4j
public class OrganizationController implements AgentController {

    /**
     * The deepest recursion depth that still sends a request.
     */
    private static final int MAX_REDIRECTS = 16;

    private final ObjectMapper objectMapper;

    @Nullable
    OrganizationConfiguration serviceConfiguration;

    @Nullable
    String reposCsvLocation;
    Agent agent;

    WebClient.Builder webClientBuilder;

    /**
     * Set only when reposCsvLocation is an s3 URI, which is the one case where getOrganizations
     * reads from S3.
     */
    @Nullable
    S3Client s3Client;

    public OrganizationController(AgentConfiguration agentConfiguration, WebClient.Builder webClientBuilder, ObjectMapper objectMapper) throws IOException {
        this.agent = agentConfiguration.toConnectPayload();
        this.webClientBuilder = webClientBuilder;
        OrganizationSourceConfiguration orgSourceConfiguration = agent.getOrganizationSourceConfiguration();
        this.serviceConfiguration = orgSourceConfiguration == null ? null : orgSourceConfiguration.getService();
        this.reposCsvLocation = orgSourceConfiguration == null ? null : orgSourceConfiguration.getReposCsv();
        this.objectMapper = objectMapper;
        // isUri runs first, so URI.create here only sees strings that parse and have an http,
        // https or s3 scheme.
        if (reposCsvLocation != null && isUri(reposCsvLocation) && URI.create(reposCsvLocation).getScheme().equalsIgnoreCase("s3")) {
            this.s3Client = S3Client.create();
        }
    }

    @MessageMapping("/organizations")
    public Flux<DataBuffer> getOrganizations() {
        Timer.Builder timer = Timer.builder("moderne.agent.fetch.repos.csv.by.location");

        // Deferred so the location checks, the tags and any thrown ResponseStatusException happen
        // on each subscription and arrive as a flux error. The sources are tried in order: S3 URI,
        // HTTP(S) URI, local file, then the service.
        return Flux.defer(() -> {
            if (reposCsvLocation != null) {
                if (isUri(reposCsvLocation)) {
                    timer.tag("source", "repos.csv.short.arg.uri");
                    URI uri = URI.create(reposCsvLocation);
                    if (uri.getScheme().equalsIgnoreCase("s3")) {
                        S3Uri s3Uri = s3Client.utilities().parseUri(uri);
                        // The S3 object stream is opened lazily by the supplier and read in
                        // 1024-byte buffers.
                        return DataBufferUtils.readInputStream(
                            () -> s3Client.getObject(b -> b.bucket(s3Uri.bucket().get()).key(s3Uri.key().get())),
                            new DefaultDataBufferFactory(),
                            1024
                        );
                    }

                    // Builds a client from a clone, so the shared builder is left unchanged. Any
                    // error status becomes a ResponseStatusException with that code, and buffers
                    // the pipeline discards are released.
                    return webClientBuilder
                            .clone()
                            .build()
                            .get()
                            .uri(uri)
                            .retrieve()
                            .onStatus(
                                    HttpStatusCode::isError,
                                    clientResponse -> Mono.error(new ResponseStatusException(clientResponse.statusCode()))
                            )
                            .bodyToFlux(DataBuffer.class)
                            .doOnDiscard(DataBuffer.class, DataBufferUtils::release);
                }

                // Anything that is not an http, https or s3 URI is treated as a local path.
                return readFile(Path.of(reposCsvLocation), timer, "repos.csv.short.arg.file");
            }

            if (serviceConfiguration == null) {
                timer.tag("source", "invalid.config");
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "No service configuration provided on the agent. Please check your agent configuration");
            }

            timer.tag("source", "org.service");
            // Starts at depth 0 with the relative path /organizations, which is resolved against
            // the service's base URL.
            return makeWebClientCallToUriRecursively(URI.create("/organizations"), "moderne.agent.fetch.repos.csv", 0);
        }).transform(ReactorMetrics.recordFluxMetrics(Timer.start(), timer));
    }

    /**
     * Checks that the file exists and is not empty before streaming, so a missing, empty or
     * unreadable CSV fails with a 500 that names the file. The source tag gets the suffix
     * .which.doesnt.exist when the file is missing.
     */
    private Flux<DataBuffer> readFile(Path filePath, Timer.Builder timer, String tagPrefix) {
        if (!filePath.toFile().exists()) {
            timer.tag("source", tagPrefix + ".which.doesnt.exist");
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Repos csv " + filePath + " was not found.");
        }
        timer.tag("source", tagPrefix);
        if (!Files.exists(filePath)) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Repos csv " + filePath + " was not found.");
        }
        try {
            if (Files.size(filePath) == 0) {
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Repos csv " + filePath + " was empty.");
            }
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Repos csv " + filePath + " could not be read.");
        }
        // Passing false to the factory makes it prefer heap buffers; the file is read 4096 bytes
        // at a time.
        return DataBufferUtils.read(filePath, new DefaultDataBufferFactory(false), 4096);
    }

    @MessageMapping("/commit-options")
    public Flux<DataBuffer> getCommitOptions() {
        // Without a service, these routes complete empty instead of failing, unlike
        // /organizations.
        if (serviceConfiguration != null) {
            return makeWebClientCallToUriRecursively(URI.create("/commit-options"), "moderne.agent.fetch.commit.options", 0);
        }
        return Flux.empty();
    }

    @MessageMapping("/id-mapping")
    public Flux<DataBuffer> getIdMapping() {
        if (serviceConfiguration != null) {
            return makeWebClientCallToUriRecursively(URI.create("/id-mapping"), "moderne.agent.fetch.id.mapping", 0);
        }
        return Flux.empty();
    }

    protected Flux<DataBuffer> makeWebClientCallToUriRecursively(URI uri, String metricName, int depth) {
        // Depths 0 through 16 each send a request. After 17 redirects in a row, the call at depth
        // 17 ends the chain empty instead of failing, because each redirect body is drained and
        // not emitted.
        if (depth > MAX_REDIRECTS) {
            return Flux.empty();
        }

        HttpToolConfiguration tool = serviceConfiguration;
        if (tool == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }

        // A connector of its own, since Spring Boot's would follow redirects before the code above
        // counts them.
        WebClient wc = webClientBuilder
                .clone()
                .clientConnector(new ReactorClientHttpConnector())
                .baseUrl(tool.getUrl().toString())
                .build();

        Timer.Builder timer = Timer.builder(metricName);

        // onStatus with an empty Mono stops retrieve from raising on error codes. The entity then
        // reaches flatMapMany, where redirects are handled before any error is thrown.
        return wc.get()
                .uri(uri.toString(), UriBuilder::build)
                .headers(headers -> headers.addAll(new HttpHeaders()))
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse -> Mono.empty())
                .toEntityFlux(DataBuffer.class)
                .flatMapMany(resp -> {
                    // Each hop has its own timer tagged with its status code, so a redirect chain
                    // records one sample per request.
                    timer.tag("status.code", String.valueOf(resp.getStatusCode().value()));
                    // 3xx
                    if (resp.getStatusCode().is3xxRedirection()) {
                        URI location = resp.getHeaders().getLocation();
                        // A Location equal to the current URI is not followed. That 3xx response
                        // falls through, and its body is returned as is.
                        if (location != null && !uri.equals(location)) {
                            // The redirect's body is drained and released so its connection goes back to the pool.
                            return resp.getBody().map(DataBufferUtils::release).thenMany(makeWebClientCallToUriRecursively(location, metricName, depth + 1));
                        }
                    }

                    // 4xx and 5xx statuses fail here with the same code.
                    if (resp.getStatusCode().isError()) {
                        throw new ResponseStatusException(resp.getStatusCode());
                    }

                    assert resp.getBody() != null : "Response body is null";
                    return resp.getBody();
                }).transform(ReactorMetrics.recordFluxMetrics(Timer.start(), timer));
    }

    /**
     * Returns true only for the schemes http, https or s3, in any letter case. Strings that
     * URI.create rejects, and strings with no scheme such as relative paths, give false.
     */
    public static boolean isUri(String input) {
        try {
            URI uri = URI.create(input);
            return uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") ||
                    uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("s3"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
