/*
 * Wraps each artifact source's raw download with scheduling, metrics, a size limit and cleanup,
 * then reads scm.properties from the downloaded jar to describe it. Subclasses supply the URL, the
 * listing and the raw download. downloadAstAsFile runs on the scheduler given to the constructor
 * and emits a local file that the subscriber owns and must remove with deleteLst. describeAst
 * consumes that file and deletes it itself. Error paths delete the file before signalling, and
 * deletions that fail are recorded by size.
 */
package io.moderne.agent.ast;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Slf4j
public abstract class ArtifactRepository {
    /**
     * Download work is subscribed on this scheduler and results are published on it, so blocking
     * file I/O stays off the caller's threads.
     */
    private final Scheduler astDownloader;

    /**
     * Counts described artifacts whose scm.properties has no non-empty buildId, which are then
     * given the change value instead.
     */
    private static final Counter astsWithoutBuildId = Metrics.counter("moderne.agent.ast.no.build.id");

    /**
     * Records the byte size of each file that deleteLst could not remove.
     */
    private static final DistributionSummary lstsDeleteFailed =
            DistributionSummary.builder("moderne.agent.lst.delete.failed.size")
                    .baseUnit("bytes")
                    .register(Metrics.globalRegistry);

    protected ArtifactRepository(Scheduler astDownloader) {
        this.astDownloader = astDownloader;
    }

    public abstract URI getUrl();

    /**
     * Emits the path only after its size is recorded per repository URL. The second publishOn
     * moves later steps back onto astDownloader, whatever thread the subclass finished on.
     * doOnDiscard deletes a path that Reactor drops, for example on cancellation after the value
     * was produced.
     */
    public Mono<Path> downloadAstAsFile(AstArtifact astArtifact) {
        return Mono.just(astArtifact)
                .publishOn(astDownloader)
                .flatMap(this::downloadAstAsFileInternal)
                .publishOn(astDownloader)
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.agent.ast.download"),
                        LongTaskTimer.builder("moderne.agent.ast.download.in.progress").register(Metrics.globalRegistry).start()))
                .doOnNext(file -> {
                    try {
                        long size = Files.size(file);
                        DistributionSummary.builder("moderne.agent.lst.download.size")
                                .baseUnit("bytes")
                                .tag("repository.url", astArtifact.getRepository().toString())
                                .register(Metrics.globalRegistry).record(size);
                        // files larger than Integer.MAX_VALUE bytes are rejected before encryption
                        if (size > Integer.MAX_VALUE) {
                           // The error replaces the path, so no subscriber ever receives it to
                           // delete; it has to go here.
                           deleteLst(file);
                           throw new RuntimeException("LST file too large for encryption: " + astArtifact.getLocation());
                        }
                    } catch (IOException ex) {
                        // The file is deleted and the error signalled, so no path to a missing file is emitted
                        deleteLst(file);
                        throw new UncheckedIOException(ex);
                    }
                })
                .doOnDiscard(Path.class, ArtifactRepository::deleteLst)
                .subscribeOn(astDownloader);
    }

    /**
     * Subclasses fetch the artifact to a local file and emit its path; ownership of that file
     * passes to the caller of downloadAstAsFile.
     */
    protected abstract Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact);

    /**
     * Either bound may be null; each subclass decides how a null bound filters.
     */
    public abstract Flux<AstArtifact> listAstArtifacts(
            @Nullable ZonedDateTime modifiedSince,
            @Nullable ZonedDateTime modifiedBefore);

    /**
     * Maps the keys of the jar's scm.properties into a response. The downloaded jar is deleted
     * before the Mono ends, on success and on error.
     */
    public Mono<DescribeAstArtifactResponse> describeAst(AstArtifact astArtifact) {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.agent.ast.describe");
        return downloadAstAsFile(astArtifact)
                .<DescribeAstArtifactResponse>flatMap(file -> {
                    try (JarFile jarFile = new JarFile(file.toFile())) {
                        // The entry must sit at the jar root under exactly this name; without it
                        // the Mono fails with IllegalStateException.
                        ZipEntry e = jarFile.getEntry("scm.properties");
                        if (e == null) {
                            Exception ex = new IllegalStateException("No scm.properties found in AST artifact " + astArtifact.getLocation());
                            sample.stop(MetricsHelper.errorTags(timer, ex).register(Metrics.globalRegistry));
                            deleteLst(file);
                            return Mono.error(ex);
                        }

                        try (InputStream is = jarFile.getInputStream(e)) {
                            Properties scmProperties = new Properties();
                            scmProperties.load(is);
                            String buildId = scmProperties.getProperty("buildId");
                            // Example: buildId= and change=abc123 give buildId abc123. If change
                            // is also absent, buildId stays null.
                            if (StringUtils.isNullOrEmpty(buildId)) {
                                astsWithoutBuildId.increment();
                                buildId = scmProperties.getProperty("change");
                            }

                            Set<String> committers = new LinkedHashSet<>();
                            if (scmProperties.containsKey("committers")) {
                                String prop = scmProperties.getProperty("committers");
                                if (!StringUtils.isNullOrEmpty(prop)) {
                                    // Split on commas without trimming, so "a,b,a" gives [a, b] in
                                    // first-seen order, while "a, b" keeps " b" with its leading
                                    // space.
                                    committers.addAll(Arrays.asList(prop.split(",")));
                                }
                            }

                            // Optional numeric keys become null when absent. A present but
                            // non-numeric value makes Long.parseLong throw, and the catch below
                            // turns that into an error signal.
                            DescribeAstArtifactResponse response = new DescribeAstArtifactResponse(
                                    new RepositoryInput(scmProperties.getProperty("origin"),
                                                     scmProperties.getProperty("path"),
                                                     scmProperties.getProperty("branch")),
                                    scmProperties.getProperty("cloneUrl"),
                                    scmProperties.getProperty("change"),
                                    buildId,
                                    scmProperties.containsKey("weight") ? Long.parseLong(scmProperties.getProperty("weight")) : null,
                                    scmProperties.containsKey("maxFragmentWeight") ? Long.parseLong(scmProperties.getProperty("maxFragmentWeight")) : null,
                                    scmProperties.getProperty("buildPluginName"),
                                    scmProperties.getProperty("buildPluginVersion"),
                                    scmProperties.containsKey("lineCount") ? Long.parseLong(scmProperties.getProperty("lineCount")) : null,
                                    committers
                            );

                            sample.stop(MetricsHelper.successTags(timer.tag("repository.url", astArtifact.getRepository().toString()))
                                    .register(Metrics.globalRegistry));

                            return Mono.just(response);
                        }
                    } catch (Throwable ex) {
                        sample.stop(MetricsHelper.errorTags(timer.tag("repository.url", astArtifact.getRepository().toString()), ex)
                                .register(Metrics.globalRegistry));
                        return Mono.error(new RuntimeException(ex));
                    } finally {
                        // Runs on every path. deleteLst checks existence first, so a file already
                        // removed in the missing-entry branch causes no further error.
                        deleteLst(file);
                    }
                });
    }

    /**
     * Removes the file if it exists and never throws; a failed delete is logged and recorded
     * instead. This lets finally blocks and error handlers call it freely. The size defaults to 1
     * byte when it cannot be read, so the failure still shows in the summary.
     */
    public static void deleteLst(Path file) {
        if (Files.exists(file)) {
            long fileSize = 1L;
            try {
                fileSize = Files.size(file);
            } catch (IOException ignored) {}

            try {
                Files.delete(file);
            } catch (IOException e) {
                lstsDeleteFailed.record(fileSize);
                log.warn("Unable to delete AST file from disk. This may cause disk space to be exhausted.", e);
            }
        }
    }
}
