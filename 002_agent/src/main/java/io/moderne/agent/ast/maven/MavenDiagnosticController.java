/*
 * Exposes diagnostics for Maven AST sources over Spring messaging routes. One route returns the
 * contents of each source's index updater properties file; the others return the latest AST
 * artifacts found in the indexes of the injected Maven repositories. The constructor records the
 * properties file path for each Maven configuration marked as an AST source, keyed by repository
 * URL. The artifact routes delegate to Maven.latestArtifacts and Maven.latestArtifactByLocation
 * and never use that map.
 */
package io.moderne.agent.ast.maven;

import io.moderne.agent.Agent;
import io.moderne.agent.AgentController;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.ast.AstArtifact;
import io.moderne.agent.config.AgentConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Controller
@Slf4j
public class MavenDiagnosticController implements AgentController {

    /**
     * Maps repository URL to properties file path in configuration order; filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, Path> localRepositories = new LinkedHashMap<>();

    private final List<Maven> mavenRepositories;

    public MavenDiagnosticController(AgentConfiguration agentConfiguration, List<Maven> mavenRepositories) {
        this.mavenRepositories = mavenRepositories;
        Agent agent = agentConfiguration.toConnectPayload();

        for (MavenConfiguration maven : agent.getMavenConfigurations()) {
            if(maven.isAstSource()) {
                // The file sits in the local root's .index directory, where the indexing context
                // keeps its Lucene index. A duplicate URL overwrites the earlier entry.
                localRepositories.put(
                        maven.getUrl().toString(),
                        maven.getLocalRepository().toAbsolutePath().resolve(Path.of(".index", "nexus-maven-repository-index-updater.properties"))
                );
            }
        }
    }

    /**
     * Reads every recorded file concurrently and answers one JSON object that maps each repository
     * URL to an array of the file's lines. A file that cannot be read, a missing one for instance,
     * is skipped and its URL is absent; with no AST sources the object is empty.
     */
    @MessageMapping("/maven/index/properties")
    public Mono<JSONObject> mavenIndexProperties() {
        JSONObject jsonObject = new JSONObject();
        return Flux.fromIterable(localRepositories.entrySet())
                .flatMap(entry -> DataBufferUtils.read(entry.getValue(), DefaultDataBufferFactory.sharedInstance, 1024, StandardOpenOption.READ)
                        .publishOn(Schedulers.boundedElastic())
                        .reduce((accumulated, next) -> accumulated.write(next))
                        .map(dataBuffer -> {
                            byte[] bytes = new byte[dataBuffer.readableByteCount()];
                            dataBuffer.read(bytes);
                            DataBufferUtils.release(dataBuffer);
                            return new String(bytes, StandardCharsets.UTF_8);
                        })
                        .doOnNext(content -> {
                            JSONArray properties = new JSONArray();
                            // The split is on \n only, so a file with \r\n line endings keeps a
                            // trailing \r in each entry.
                            String[] lines = content.split("\\n");
                            properties.addAll(Arrays.asList(lines));
                            // The repositories are read on separate threads, and the map is not thread-safe.
                            synchronized (jsonObject) {
                                jsonObject.put(entry.getKey(), properties);
                            }
                        })
                        .onErrorResume(throwable -> Mono.empty())
                )
                .subscribeOn(Schedulers.boundedElastic())
                .then(Mono.fromCallable(() -> jsonObject));
    }

    @MessageMapping("/maven/index/artifacts/latest")
    public Flux<AstArtifact> latestArtifacts() {
        // Results from all repositories are merged as they arrive, so entries from different
        // repositories can interleave.
        return Flux.fromIterable(mavenRepositories)
                .flatMap(Maven::latestArtifacts);
    }

    @MessageMapping("/maven/index/artifacts/latest/location")
    public Mono<AstArtifact> latestArtifactByLocation(@Payload String location) {
        // Queries every repository concurrently, emits whichever match arrives first and cancels
        // the rest; completes empty if no repository matches.
        return Flux.fromIterable(mavenRepositories)
                .flatMap(mavenRepo -> mavenRepo.latestArtifactByLocation(location))
                .next();
    }
}
