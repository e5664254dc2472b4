/*
 * Handles the list, describe and download message routes for artifacts. Each request goes to the
 * first configured ArtifactRepository whose URL string equals the requested repository URL. The
 * repository list is built once in the constructor from the agent configuration and the injected
 * Maven and S3 beans. Downloads are encrypted with the configured symmetric key into a temporary
 * file and streamed back in 1024-byte buffers. Every intermediate file is deleted once the stream
 * no longer needs it.
 */
package io.moderne.agent.ast;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentController;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.ast.artifactory.Artifactory;
import io.moderne.agent.ast.maven.Maven;
import io.moderne.agent.ast.s3.S3;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.crypto.LstEncryptor;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@SuppressWarnings("unused")
@Controller
@Slf4j
public class AstController implements AgentController {
    /**
     * Each route scans this list in order and uses the first URL match.
     */
    private final List<ArtifactRepository> artifactRepositories;
    /**
     * Passed to LstEncryptor for every download.
     */
    private final String symmetricKey;

    private static final DistributionSummary lstsDeleteFailed =
            DistributionSummary.builder("moderne.agent.lst.delete.failed.size")
                    .baseUnit("bytes")
                    .register(Metrics.globalRegistry);

    /**
     * Artifactory repositories from the agent configuration come first, then the Maven beans, then
     * the S3 beans. This order decides which repository wins when URLs repeat.
     */
    public AstController(AgentConfiguration agentConfiguration, WebClient.Builder webClientBuilder,
                         List<Maven> mavenRepositories, List<S3> s3Buckets) {
        Agent agent = agentConfiguration.toConnectPayload();
        this.artifactRepositories = new ArrayList<>();
        for (ArtifactoryConfiguration artifactory : agent.getArtifactoryConfigurations()) {
            // Every Artifactory built here shares the agent-wide AST download scheduler.
            artifactRepositories.add(new Artifactory(artifactory, agentConfiguration.getAstDownloadScheduler(),
                    webClientBuilder));
        }

        this.artifactRepositories.addAll(mavenRepositories);
        this.artifactRepositories.addAll(s3Buckets);

        this.symmetricKey = agentConfiguration.getCrypto().getSymmetricKey();
    }

    @MessageMapping("/ast/artifacts/updates")
    public Flux<AstArtifact> listAstArtifacts(@Payload AstSyncRequest request) {
        for (ArtifactRepository artifactRepository : artifactRepositories) {
            if (artifactRepository.getUrl().toString().equals(request.getRepository().toString())) {
                return artifactRepository.listAstArtifacts(request.modifiedSince(), request.modifiedBefore())
                        .transform(ReactorMetrics.recordFluxMetrics(Timer.start(),
                                Timer.builder("moderne.agent.ast.list")
                                        .tag("repository.url", artifactRepository.getUrl().toString()),
                                Metrics.more().longTaskTimer("moderne.agent.ast.list.in.progress").start()))
                        .doOnError(t -> {
                            log.error("Error getting AST updates.", t);
                        });
            }
        }

        // Reached only when no repository matches, which includes the case of none configured.
        return Flux.error(new IllegalArgumentException(
                "Requested artifacts from an artifact repository that isn't configured on this agent at " +
                        request.getRepository()));
    }

    @MessageMapping("/ast/artifact/describe")
    public Mono<DescribeAstArtifactResponse> describeArtifact(@Payload AstArtifact astArtifact) {
        for (ArtifactRepository artifactRepository : artifactRepositories) {
            if (artifactRepository.getUrl().toString().equals(astArtifact.getRepository().toString())) {
                return artifactRepository.describeAst(astArtifact);
            }
        }

        return Mono.error(new IllegalArgumentException(
                "Unable to describe artifact from an artifact repository that isn't configured on this agent at " +
                        astArtifact.getRepository()));
    }

    /**
     * @param astArtifact to download
     * @return the encrypted artifact as a Flux of DataBuffer
     */
    @MessageMapping("/ast/artifact/download")
    public Flux<DataBuffer> downloadArtifact(@Payload AstArtifact astArtifact) {
        for (ArtifactRepository artifactRepository : artifactRepositories) {
            if (artifactRepository.getUrl().toString().equals(astArtifact.getRepository().toString())) {
                // Order matters: the encrypted temp file is created first, then the artifact is
                // downloaded and encrypted into it. The plain download is deleted in the finally
                // block whether or not encryption succeeds.
                Mono<Path> encryptedAst = Mono.<Path>fromCallable(() -> {
                    try {
                        return Files.createTempFile("ast", ".jar");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }).flatMap(encryptedFile -> artifactRepository.downloadAstAsFile(astArtifact)
                        .flatMap(ast -> Mono.fromCallable(() -> {
                                    try {
                                        LstEncryptor.encrypt(symmetricKey, ast, encryptedFile);
                                    } catch (Exception ex) {
                                        log.error("Unable to encrypt LST for {}", astArtifact.getLocation(), ex);
                                        // Rethrown after logging so that the Mono errors and
                                        // doOnError below removes the partly written encrypted
                                        // file.
                                        throw ex;
                                    } finally {
                                        ArtifactRepository.deleteLst(ast);
                                    }
                                    return encryptedFile;
                                })
                                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(),
                                        Timer.builder("moderne.agent.ast.encrypt"))))
                        .doOnError(e -> ArtifactRepository.deleteLst(encryptedFile)));

                // doFinally deletes the encrypted file when streaming completes, errors or is
                // cancelled.
                return encryptedAst.flatMapMany(ast -> DataBufferUtils.read(ast, DefaultDataBufferFactory.sharedInstance, 1024, StandardOpenOption.READ)
                        .doFinally((s) -> ArtifactRepository.deleteLst(ast)))
                        .transform(ReactorMetrics.recordFluxMetrics(Timer.start(),
                                Timer.builder("moderne.agent.artifact.download")
                                        .tag("repository.url", astArtifact.getRepository().toString())))
                        .doOnError(t -> {
                            log.error("Error downloading and encrypting AST.", t);
                        })
                        .doOnComplete(() -> log.info("Downloaded {}/{}",
                                astArtifact.getRepository().toString().replaceAll("/$", ""), astArtifact.getLocation()));
            }
        }

        // Reached only when no configured repository URL equals the requested one.
        return Flux.error(new IllegalArgumentException(
                "Unable to download artifact from an artifactory that isn't configured on this agent at " +
                        astArtifact.getRepository()));
    }
}
