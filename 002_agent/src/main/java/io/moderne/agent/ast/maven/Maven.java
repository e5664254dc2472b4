/*
 * Serves AST jars (classifier ast, extension jar) from one Maven repository described by a
 * MavenConfiguration. The constructor prepares a local directory, a Sisu-wired Guice injector for
 * Maven Indexer and a Lucene indexing context for the repository URL. The listing and lookup
 * methods refresh or query that index and turn each hit into an AstArtifact whose location is a
 * groupId:artifactId:jar:ast:version coordinate. Downloads take such a coordinate back through an
 * Aether RepositorySystem into the local artifacts directory. The configured credentials reach
 * both the index fetch, through an HttpWagon, and artifact resolution, and blocking index and
 * network work runs on Reactor's bounded elastic scheduler.
 */
package io.moderne.agent.ast.maven;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.ast.ArtifactRepository;
import io.moderne.agent.ast.AstArtifact;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.FlatSearchRequest;
import org.apache.maven.index.Indexer;
import org.apache.maven.index.IteratorSearchRequest;
import org.apache.maven.index.MAVEN;
import org.apache.maven.index.SearchType;
import org.apache.maven.index.context.IndexCreator;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.updater.DefaultIndexUpdater;
import org.apache.maven.index.updater.IndexUpdateRequest;
import org.apache.maven.index.updater.IndexUpdateResult;
import org.apache.maven.index.updater.ResourceFetcher;
import org.apache.maven.index.updater.WagonHelper;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.wagon.WagonProvider;
import org.eclipse.aether.transport.wagon.WagonTransporterFactory;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.eclipse.sisu.space.DefaultClassFinder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
public class Maven extends ArtifactRepository {
    private final MavenConfiguration configuration;
    /**
     * Root directory holding the index data and the artifacts local repository, read once from the
     * configuration.
     */
    private final Path localRepository;

    /**
     * Injector built from a scan of org.apache.maven classes on this class loader; it supplies the
     * Indexer and DefaultIndexUpdater instances with their dependencies.
     */
    private final Injector injector;

    /**
     * Single Lucene context for the configured repository URL; every search and index update in
     * this class targets only this context.
     */
    private final IndexingContext context;

    private final Indexer indexer;

    /**
     * Set by buildWagon only when username and password are both present, and null until then;
     * updateIndex hands it to the fetcher after buildWagon has run.
     */
    private AuthenticationInfo auth;

    /**
     * Built during field initialisation, before the constructor body sets configuration; the wagon
     * provider inside calls buildWagon only when a transport asks for a wagon.
     */
    private final RepositorySystem repositorySystem = newRepositorySystem();

    public Maven(MavenConfiguration configuration, Scheduler astDownloader) {
        super(astDownloader);
        this.configuration = configuration;
        this.localRepository = configuration.getLocalRepository();
        // Directories are created only when the root is missing; the || chain stops at the first
        // mkdirs that fails and throws. An existing root is used as found, and its subdirectories
        // are not checked.
        if (!localRepository.toFile().exists() && (!localRepository.toFile().mkdirs()
                || !localRepository.resolve("index").toFile().mkdirs()
                || !localRepository.resolve("artifacts").toFile().mkdirs())) {
            throw new IllegalStateException("Unable to create moderne index on disk");
        }
        // Publishes free and total disk space of the root to the global Micrometer registry,
        // tagged so this volume can be told apart from others.
        new DiskSpaceMetrics(localRepository.toFile(), Tags.of("use", "Maven LST downloads")).bindTo(Metrics.globalRegistry);

        this.injector = Guice.createInjector(
                new WireModule(
                        new SpaceModule(
                                new URLClassSpace(Maven.class.getClassLoader()), new DefaultClassFinder("org.apache.maven.*"), false)));

        // These are JVM-wide system properties read by the HTTP wagon, so they apply to every
        // wagon in the process, not only to this repository's.
        if (configuration.isSkipSsl()) {
            System.setProperty("maven.wagon.http.ssl.insecure", "true");
            System.setProperty("maven.wagon.http.ssl.allowall", "true");
        }

        this.indexer = injector.getInstance(Indexer.class);

        // Only the minimal creator is registered, so the context stores the basic coordinate
        // fields that the classifier and extension queries below rely on.
        List<IndexCreator> indexCreators = Collections.singletonList(injector.getInstance(MinimalArtifactInfoIndexCreator.class));
        try {
            // Arguments are the context id, repository id, the root as repository directory,
            // .index as the Lucene index directory, the repository URL, no separate update URL,
            // searchable true and reclaim false.
            this.context = indexer.createIndexingContext("moderne-context", "moderne", localRepository.toFile(),
                    localRepository.resolve(".index").toFile(), configuration.getUrl().toString(), null, true, false, indexCreators);
        } catch (IOException e) {
            // Wrapped unchecked so that construction fails outright when the context cannot be
            // opened.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each call creates a new session whose local repository is the artifacts subfolder of the
     * given root, so resolved files land under root/artifacts in the standard layout.
     */
    public static DefaultRepositorySystemSession newRepositorySystemSession(RepositorySystem system, Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        LocalRepository localRepo = new LocalRepository(localRepository.resolve("artifacts").toFile());
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));

        return session;
    }

    /**
     * Builds a new HttpWagon on each call. Credentials are first copied into the shared auth
     * field, and the anonymous subclass's initializer assigns that field to the wagon's protected
     * authenticationInfo, so the wagon carries null auth when credentials are incomplete and auth
     * was never set.
     */
    private HttpWagon buildWagon() {
        if (configuration.getUsername() != null && configuration.getPassword() != null) {
            auth = new AuthenticationInfo();
            auth.setUserName(configuration.getUsername());
            auth.setPassword(configuration.getPassword());
        }

        return new HttpWagon() {{
            this.authenticationInfo = auth;
        }};
    }

    @Override
    public URI getUrl() {
        return configuration.getUri();
    }

    /**
     * Refreshes the index, then streams every ast-classified jar whose last-modified time lies in
     * the window. A failed or not-found update yields an empty Flux, and any other IOException
     * yields an error.
     */
    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime modifiedAfter, @Nullable ZonedDateTime modifiedBefore) {
        // Mono.just(1) is only a trigger value, so the index update runs lazily on each
        // subscription rather than when the Flux is built.
        return Mono.just(1)
                .publishOn(Schedulers.boundedElastic()) // Run in bounded elastic scheduler as updateIndex is a blocking I/O operation
                .flatMapMany(ignored -> {
                    try {
                        if (!updateIndex()) {
                            return Flux.empty();
                        }
                    } catch (IOException e) {
                        return Flux.error(e);
                    }

                    Query q = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
                    IteratorSearchRequest request = new IteratorSearchRequest(q);

                    request.setArtifactInfoFilter((ctx, ai) -> ai.getFileExtension().equals("jar"));

                    request.setContexts(Collections.singletonList(context));

                    // Flux.using opens the iterator response on subscription and closes it on
                    // completion, error or cancel, which releases the Lucene searcher.
                    return Flux.using(
                            () -> indexer.searchIterator(request),
                            response -> Flux.fromIterable(response.getResults())
                                    .filter(artifactInfo ->
                                            (modifiedAfter == null || modifiedAfter.minusDays(1).isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified()).atZone(ZoneOffset.UTC))) &&
                                            (modifiedBefore == null || modifiedBefore.isAfter(Instant.ofEpochMilli(artifactInfo.getLastModified()).atZone(ZoneOffset.UTC))))
                                    .map(ai -> new AstArtifact(
                                            configuration.getUri(), ai.getGroupId() + ":" + ai.getArtifactId() + ":jar:ast:" + ai.getArtifactVersion(),
                                            ai.getLastModified())
                                    ),
                            response -> {
                                try {
                                    response.close();
                                } catch (IOException e) {
                                    // The cleanup lambda cannot throw checked exceptions, so close
                                    // failures are rethrown unchecked.
                                    throw new UncheckedIOException(e);
                                }
                            }
                    );
                });
    }

    /**
     * Resolves the coordinate into root/artifacts and emits the jar's path, with the work running
     * on bounded elastic. Any file already recorded for this download is removed through deleteLst
     * when the call fails or the subscriber cancels.
     */
    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // Shared between the callable and the cancel hook so either can find the file once it is
        // known; it stays null until resolution has produced a file.
        AtomicReference<Path> filePath = new AtomicReference<>();
        return Mono.<Path>fromCallable(() -> {
            // Each download gets a new session, while the repository system itself is shared.
            RepositorySystemSession session = newRepositorySystemSession(repositorySystem, localRepository);

            // Resolve against the configured repository only, with its credentials if any
            ArtifactRequest artifactRequest = new ArtifactRequest();
            RemoteRepository.Builder repositoryBuilder = new RemoteRepository.Builder("moderne-ast", "default", configuration.getUrl().toString());
            if (configuration.getUsername() != null && configuration.getPassword() != null) {
                repositoryBuilder.setAuthentication(new AuthenticationBuilder()
                        .addUsername(configuration.getUsername())
                        .addPassword(configuration.getPassword())
                        .build());
            }
            artifactRequest.setRepositories(List.of(repositoryBuilder.build()));

            // Parses the location as groupId:artifactId:extension:classifier:version. This line
            // sits outside the try, so a malformed location makes DefaultArtifact throw
            // IllegalArgumentException straight out as the Mono's error.
            Artifact artifact = new DefaultArtifact(astArtifact.getLocation());

            artifactRequest.setArtifact(artifact);
            try {
                // Blocking network call. On success the returned artifact carries the local file,
                // replacing the request artifact, which has none.
                ArtifactResult artifactResult = repositorySystem.resolveArtifact(session, artifactRequest);
                artifact = artifactResult.getArtifact();
                // A successful resolution without a file is treated as a failure. The Throwable
                // catch below rethrows it, and because filePath is still null nothing is deleted.
                if (artifact.getFile() == null) {
                    log.error("Resolution of artifact {} completed successfully, but there is no binary file associated with it.", astArtifact.getLocation());
                    throw new IllegalArgumentException("Resolution of artifact " + astArtifact.getLocation() + " completed successfully, but there is no binary file associated with it.");
                }
                // Recorded before the sibling clean-up, so a failure or cancel from this point on
                // still removes the jar.
                filePath.set(artifact.getFile().toPath());
                // Every other file in the jar's directory is deleted, leaving only the jar, and
                // delete results are ignored. A null from listFiles throws NullPointerException,
                // which the Throwable catch handles by deleting the recorded jar.
                for (File sibling : Objects.requireNonNull(Objects.requireNonNull(artifact.getFile().getParentFile())
                        .listFiles())) {
                    if (!sibling.equals(artifact.getFile())) {
                        //noinspection ResultOfMethodCallIgnored
                        sibling.delete();
                    }
                }
                return artifact.getFile().toPath();
            } catch (ArtifactResolutionException e) {
                log.error("Failed to resolve artifact {}", astArtifact.getLocation(), e);
                if (artifact.getFile() != null) {
                    deleteLst(artifact.getFile().toPath());
                }
                throw e;
            } catch (Throwable ex) {
                Path maybeFilePath = filePath.get();
                if (maybeFilePath != null) {
                    deleteLst(maybeFilePath);
                }
                throw ex;
            }
        }).doOnCancel(() -> {
            Path maybeFilePath = filePath.get();
            if (maybeFilePath != null) {
                deleteLst(maybeFilePath);
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Fetches the remote index and merges it into context, recording the duration under
     * moderne.agent.maven.index.update tagged by URL and outcome. Returns true after a full or
     * incremental update and false when the updater reports failure or the remote index is not
     * found. Other IOExceptions propagate with no timer record.
     */
    private boolean updateIndex() throws IOException {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.agent.maven.index.update");
        try {
            // buildWagon is evaluated before auth in the argument list, so auth already holds this
            // call's credentials; the null argument leaves the proxy unset.
            ResourceFetcher resourceFetcher = new WagonHelper.WagonFetcher(
                    buildWagon(), new LoggingTransferListener(), auth, null
            );

            IndexUpdateRequest updateRequest = new IndexUpdateRequest(context, resourceFetcher);
            // With neither incremental-only nor forced-full set, the updater chooses: it applies
            // incremental chunks when the local state allows and otherwise falls back to a full
            // download, which isFullUpdate reports below.
            updateRequest.setIncrementalOnly(false);
            updateRequest.setForceFullUpdate(false);

            DefaultIndexUpdater defaultIndexUpdater = injector.getInstance(DefaultIndexUpdater.class);

            IndexUpdateResult updateResult = defaultIndexUpdater.fetchAndUpdateIndex(updateRequest);
            // The failure is timed with a constructed exception, so the error tags have an
            // exception to describe.
            if (!updateResult.isSuccessful()) {
                sample.stop(
                        MetricsHelper.errorTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "failure"),
                                new RuntimeException("Index update was not successful")).register(Metrics.globalRegistry));
                log.error("Failed to update index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
                return false;
            }

            if (updateResult.isFullUpdate()) {
                sample.stop(MetricsHelper.successTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "fullupdate")).register(Metrics.globalRegistry));
                log.info("Fully updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            } else {
                sample.stop(MetricsHelper.successTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "incremental update")).register(Metrics.globalRegistry));
                log.info("Incrementally updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            }
            return true;
        } catch (FileNotFoundException e) {
            sample.stop(MetricsHelper.errorTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "notfound"), e).register(Metrics.globalRegistry));
            return false;
        }
    }

    /**
     * Looks up an ast jar by the groupId and artifactId in location, ignoring any parts after the
     * second colon, without refreshing the index. It emits the first hit in the response's
     * iteration order, or completes empty. A location with no colon makes parts[1] throw inside
     * defer, which reaches the subscriber as an error.
     */
    public Mono<AstArtifact> latestArtifactByLocation(String location) {
        return Mono.defer(() -> {
            String[] parts = location.split(":");
            String groupId = parts[0];
            String artifactId = parts[1];
            // Build a query using multiple terms
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            // All three clauses are MUST, so a hit needs exact term matches on group, artifact and
            // classifier ast.
            queryBuilder.add(new TermQuery(new Term(ArtifactInfo.GROUP_ID, groupId)), BooleanClause.Occur.MUST);
            queryBuilder.add(new TermQuery(new Term(ArtifactInfo.ARTIFACT_ID, artifactId)), BooleanClause.Occur.MUST);
            queryBuilder.add(new TermQuery(new Term(ArtifactInfo.CLASSIFIER, "ast")), BooleanClause.Occur.MUST);

            Query query = queryBuilder.build();
            FlatSearchRequest request = new FlatSearchRequest(query);
            request.setContexts(Collections.singletonList(context));

            request.setArtifactInfoFilter((ctx, ai) -> {
                return ai.getFileExtension().equals("jar");
            });

            // Mono.using closes the search response once the Mono completes or is cancelled.
            return Mono.using(
                    () -> indexer.searchFlat(request),
                    response -> {
                        if(!response.getResults().isEmpty()) {
                            // Only one entry is used, so the version returned depends on the
                            // response's result ordering, not on isNewerVersion.
                            Optional<ArtifactInfo> latest = response.getResults().stream().findFirst();
                            if (latest.isPresent()) {
                                return Mono.just(new AstArtifact(
                                                configuration.getUri(),
                                                latest.get().getGroupId() + ":" + latest.get().getArtifactId() + ":jar:ast:" + latest.get().getArtifactVersion(),
                                                latest.get().getLastModified())
                                );
                            }
                        }
                        return Mono.empty();
                    },
                    response -> {
                        try {
                            response.close();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
            );
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Emits one AstArtifact for each groupId:artifactId among the indexed ast jars, choosing the
     * version whose string compares greatest; the index is not refreshed first.
     */
    public Flux<AstArtifact> latestArtifacts() {
        return Flux.defer(() -> {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            queryBuilder.add(new TermQuery(new Term(ArtifactInfo.CLASSIFIER, "ast")), BooleanClause.Occur.MUST);

            FlatSearchRequest request = new FlatSearchRequest(queryBuilder.build());
            request.setContexts(Collections.singletonList(context));

            // Use a map to keep track of the latest version of each artifact
            Map<String, ArtifactInfo> latestArtifactsMap = new LinkedHashMap<>();

            // The filter is used for its side effect. It runs for each hit while searchFlat
            // executes, so the map is complete before the response supplier returns and the map is
            // read. For example, hits g:a 1.0 and then g:a 1.1 leave key g:a mapped to 1.1, and a
            // later 1.0 does not replace it. Because the map is created inside defer, each
            // subscription starts with an empty one.
            request.setArtifactInfoFilter((ctx, ai) -> {
                if (ai.getFileExtension().equals("jar")) {
                    String key = ai.getGroupId() + ":" + ai.getArtifactId();
                    ArtifactInfo existingArtifact = latestArtifactsMap.get(key);
                    if (existingArtifact == null || isNewerVersion(ai, existingArtifact)) {
                        latestArtifactsMap.put(key, ai);
                    }
                    return true;
                } else {
                    return false;
                }
            });

            // The output follows the first-seen order of keys, which the LinkedHashMap keeps.
            return Flux.using(
                    () -> indexer.searchFlat(request),
                    response -> Flux.fromIterable(latestArtifactsMap.values())
                            .map(ai -> new AstArtifact(
                                    configuration.getUri(), ai.getGroupId() + ":" + ai.getArtifactId() + ":jar:ast:" + ai.getArtifactVersion(),
                                    ai.getLastModified())),
                    response -> {
                        try {
                            response.close();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
            );
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Compares version text with String.compareTo, character by character, so 2.0 beats 1.9. Equal
     * strings are not newer, so the first-seen entry is kept.
     */
    private boolean isNewerVersion(ArtifactInfo a1, ArtifactInfo a2) {
        return a1.getArtifactVersion().compareTo(a2.getArtifactVersion()) > 0;
    }

    /**
     * Assembles an Aether RepositorySystem from the service locator with the basic connector and a
     * Wagon transporter. Every wagon lookup builds a fresh HttpWagon via buildWagon, and release
     * does nothing.
     */
    public RepositorySystem newRepositorySystem() {
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService(TransporterFactory.class, WagonTransporterFactory.class);
        locator.setServices(WagonProvider.class, new WagonProvider() {
            public Wagon lookup(String roleHint) {
                return buildWagon();
            }

            public void release(Wagon wagon) {
            }
        });
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);

        return locator.getService(RepositorySystem.class);
    }
}
