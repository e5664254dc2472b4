/*
 * Serves package installs for a package manager chosen by the subclass, in two steps.
 * handleInstallToZip runs the subclass's executeInstall on a scheduler meant for blocking work and
 * returns the zipped result. handleDownloadZippedPackage later streams a named zip out of the
 * download directory and deletes the zip once the stream ends. Both steps share downloadPath,
 * which the constructor creates and each install recreates if needed. Each step records a
 * Micrometer timer named after packageManagerName().
 */
package io.moderne.agent.packagemanagement;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentController;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Controller
@Slf4j
public abstract class AbstractPackageManagementInstallProxyController implements AgentController {
    @Getter
    private final Path downloadPath;

    @Getter
    private final Agent agent;


    protected abstract String packageManagerName();

    /**
     * Returning null means no package was produced, and handleInstallToZip turns that into a
     * PackageNotFoundException.
     */
    protected abstract @Nullable PackageInstallToZipResult executeInstall(PackageInstallCommand packageInstallCommand);

    public AbstractPackageManagementInstallProxyController(AgentConfiguration agentConfiguration) {
        this.agent = agentConfiguration.toConnectPayload();
        // The directory is ~/.moderne/<packageManagerName()>, so each subclass gets its own.
        // packageManagerName() runs here, during construction, so its result cannot depend on
        // fields that the subclass constructor sets.
        downloadPath = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve(packageManagerName());
        ensureDownloadPathExists();

        // Registers disk space gauges for the download directory's volume in the global Micrometer
        // registry, tagged use=Package management. The directory is created just above, before the
        // gauges are bound to it.
        new DiskSpaceMetrics(downloadPath.toFile(), Tags.of("use", "Package management")).bindTo(Metrics.globalRegistry);
    }

    /**
     * Creates the directory and any missing parents. An IOException is rethrown unchecked, which
     * fails construction or, when called inside the callable, fails the returned Mono.
     */
    private void ensureDownloadPathExists() {
        try {
            // Create download path if it doesn't exist
            if (Files.notExists(downloadPath)) {
                Files.createDirectories(downloadPath);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the package install and returns the zipped result.
     *
     * @param packageInstallCommand The command for the installation.
     * @return the install result, or an error if no result was produced.
     */
    public Mono<PackageInstallToZipResult> handleInstallToZip(@Payload PackageInstallCommand packageInstallCommand) {

        Timer.Builder timer = Timer.builder("moderne.agent.%s.install.and.zip".formatted(packageManagerName()));

        // A null from executeInstall makes fromCallable complete empty, and switchIfEmpty then
        // turns that into a PackageNotFoundException carrying the agent's PyPI configurations. The
        // deferred error is only built in that case. Timer.start() is evaluated when this method
        // is called, not when it is subscribed.
        return Mono
                .fromCallable(() -> {
                    // Recreated on each install in case the directory was removed after
                    // construction.
                    ensureDownloadPathExists();
                    return executeInstall(packageInstallCommand);
                })
                .switchIfEmpty(Mono.defer(() -> Mono.error(new PackageNotFoundException(packageInstallCommand, agent.getPypiConfigurations()))))
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), timer))
                .doOnError(t -> log.error("Error installing %s package.".formatted(packageManagerName()), t))
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Streams a zipped package from the download path and deletes it afterwards.
     *
     * @param packageDownloadCommand the command for this operation.
     * @return a flux of bytes that can be read to receive the file.
     */
    public Flux<DataBuffer> handleDownloadZippedPackage(@Payload PackageDownloadCommand packageDownloadCommand) {

        Timer.Builder timer = Timer.builder("moderne.agent.%s.install.download".formatted(packageManagerName()));

        // The zip is read in 1024-byte buffers from the shared factory. The whole chain runs on
        // boundedElastic because file reads block.
        return Mono
                .fromCallable(() -> {
                    Path base = downloadPath.toAbsolutePath().normalize();
                    Path resolved = base.resolve(packageDownloadCommand.determineDownloadFilename()).normalize();
                    // Both paths are normalized before they are compared, so ".." segments cannot
                    // leave the directory. With base /home/u/.moderne/pip, the name ../other.zip
                    // resolves to /home/u/.moderne/other.zip and fails startsWith. An empty name
                    // resolves to base itself, which the equals test rejects, so the directory
                    // itself is never streamed or deleted.
                    if (!resolved.startsWith(base) || resolved.equals(base)) {
                        throw new IllegalArgumentException("Download file must be located inside " + base);
                    }
                    return resolved;
                })
                .flatMapMany(outputFile -> DataBufferUtils.read(
                                outputFile,
                                DefaultDataBufferFactory.sharedInstance,
                                1024,
                                StandardOpenOption.READ)
                        .doFinally(s -> {
                            // doFinally runs on completion, on error and on cancellation, so the
                            // zip is removed after one download attempt whether or not the client
                            // received all of it.
                            FileUtils.tryDeleteRecursively(outputFile);
                        })
                )
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), timer))
                .doOnSubscribe(s -> log.debug("Start Downloading {} [{}]", packageDownloadCommand.packageName(), packageDownloadCommand.downloadId()))
                .doOnError(t -> log.error("Error downloading {} package.", packageManagerName(), t))
                .doOnComplete(() -> log.info("Downloaded {} [{}]", packageDownloadCommand.packageName(), packageDownloadCommand.downloadId()))
                .subscribeOn(Schedulers.boundedElastic());
    }
}
