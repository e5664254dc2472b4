/*
 * Answers a GraphQL query for artifacts by calling AstController. It lists one repository's
 * artifacts within a time window and describes each to get its origin, path and branch. It can
 * filter on a prefix query, then maps each result into the GraphQL AstArtifact type. The SCM tool
 * configured for the origin decides which repository type is built. An artifact whose description
 * or mapping fails is dropped instead of failing the whole query.
 */
package io.moderne.agent.ast;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.scm.config.AzureDevOpsConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;
import io.moderne.agent.types.AzureDevOpsRepository;
import io.moderne.agent.types.BitbucketRepository;
import io.moderne.agent.types.GitHubRepository;
import io.moderne.agent.types.Repository;

import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Tree;
import org.openrewrite.marker.GitProvenance;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@DgsComponent
public class AstDataFetcher {
    /**
     * Built once and used to find the SCM tool configured for an artifact's origin.
     */
    private final Agent agent;
    private final AstController astController;

    public AstDataFetcher(AgentConfiguration agent, AstController astController) {
        this.agent = agent.toConnectPayload();
        this.astController = astController;
    }

    @DgsQuery
    Flux<io.moderne.agent.types.AstArtifact> listAstArtifacts(@InputArgument String repository,
                                                              @InputArgument @Nullable OffsetDateTime modifiedAfter,
                                                              @InputArgument @Nullable OffsetDateTime modifiedBefore,
                                                              @InputArgument @Nullable String query,
                                                              @InputArgument Integer first) {
        // A missing lower bound becomes the epoch in the system zone and a missing upper bound
        // becomes now, so the controller always receives both bounds.
        Flux<AstArtifact> allArtifacts = astController.listAstArtifacts(new AstSyncRequest(
                URI.create(repository),
                modifiedAfter == null ? Instant.EPOCH.atZone(ZoneId.systemDefault()) : modifiedAfter.toZonedDateTime(),
                modifiedBefore == null ? ZonedDateTime.now() : modifiedBefore.toZonedDateTime()));

        if (query == null) {
            // take runs before describing here, so at most first describe calls are made; failed
            // artifacts are dropped, so fewer than first may come back.
            return allArtifacts
                    .take(first)
                    .flatMap(artifact -> astController.describeArtifact(artifact)
                            .map(desc -> mapArtifact(artifact, desc))
                            .onErrorResume(t -> Mono.empty()));
        }

        // With a query, artifacts are described and filtered, and take cancels the rest after
        // first matches. Matching is a case-sensitive prefix on origin, path or branch, so query
        // "git" matches origin github.com.
        return allArtifacts
                .flatMap(artifact -> astController.describeArtifact(artifact)
                        .filter(desc -> desc.getRepositoryInput().getOrigin().startsWith(query) ||
                                        desc.getRepositoryInput().getPath().startsWith(query) ||
                                        desc.getRepositoryInput().getBranch().startsWith(query))
                        .map(desc -> mapArtifact(artifact, desc))
                        .onErrorResume(t -> Mono.empty()))
                .take(first);
    }

    /**
     * Throws NullPointerException when no tool is configured for the origin, and
     * UnsupportedOperationException for tool types other than the three below. The callers'
     * onErrorResume drops such artifacts.
     */
    private io.moderne.agent.types.AstArtifact mapArtifact(AstArtifact artifact, DescribeAstArtifactResponse describe) {
        HttpToolConfiguration tool = Objects.requireNonNull(agent.findTool(describe.getRepositoryInput().getOrigin()));
        GitProvenance provenance = new GitProvenance(Tree.randomId(), "https://" + describe.getRepositoryInput().getOrigin() + "/" + describe.getRepositoryInput().getPath(),
                "doesnotmatter", "doesnotmatter", null, null, Collections.emptyList());
        // The artifact timestamp is read as epoch milliseconds and expressed in the system default
        // zone.
        OffsetDateTime timestamp = OffsetDateTime.ofInstant(Instant.ofEpochMilli(artifact.getTimestamp()), ZoneId.systemDefault());

        Repository repository;
        if (tool instanceof GithubConfiguration) {
            repository = new GitHubRepository(
                    describe.getRepositoryInput().getOrigin(),
                    describe.getRepositoryInput().getPath(),
                    describe.getRepositoryInput().getBranch(),
                    provenance.getOrganizationName(),
                    provenance.getRepositoryName(),
                    timestamp);
        } else if (tool instanceof BitbucketConfiguration) {
            repository = new BitbucketRepository(
                    describe.getRepositoryInput().getOrigin(),
                    describe.getRepositoryInput().getPath(),
                    describe.getRepositoryInput().getBranch(),
                    provenance.getOrganizationName(),
                    provenance.getRepositoryName(),
                    timestamp);
        } else if (tool instanceof AzureDevOpsConfiguration) {
            repository = new AzureDevOpsRepository(
                    describe.getRepositoryInput().getOrigin(),
                    describe.getRepositoryInput().getPath(),
                    describe.getRepositoryInput().getBranch(),
                    provenance.getOrganizationName(),
                    provenance.getRepositoryName(),
                    timestamp);
        } else {
            throw new UnsupportedOperationException("Unsupported repository type " + tool.getClass().getSimpleName());
        }

        return new io.moderne.agent.types.AstArtifact(
                artifact.getRepository().toString(),
                artifact.getLocation(),
                timestamp,
                repository,
                describe.getChangeset(),
                describe.getBuildId()
        );
    }
}
