/*
 * Installs a NuGet recipe package through a .NET remoting engine and hands the result back as a
 * zip that a later download request can fetch. A sources list is built with the local cache
 * directory first, followed by every configured NuGet source with its credentials, proxy and SSL
 * setting. A fresh temp folder receives the packages. That folder is zipped into the download path
 * under a random id, then merged into the local cache unless the package resolved from the cache
 * itself. The two message endpoints only delegate to the base class handlers, which call back into
 * the install method.
 */
package io.moderne.agent.packagemanagement.nuget;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.packagemanagement.AbstractPackageManagementInstallProxyController;
import io.moderne.agent.packagemanagement.FileUtils;
import io.moderne.agent.packagemanagement.PackageDownloadCommand;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;
import io.moderne.agent.recipe.RemoteRecipeResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.csharp.remote.DotNetRemotingServerEngine;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;
import org.openrewrite.remote.TcpUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
@Slf4j
public class NugetInstallProxyController extends AbstractPackageManagementInstallProxyController {

    /**
     * Both directories live under the user's home, so the extracted .NET server and cached
     * packages persist across installs.
     */
    private static final Path DOT_NET_SERVER_CACHE_DIR = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("dotnet");
    private static final Path NUGET_PACKAGE_CACHE_DIR = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("nuget");

    public NugetInstallProxyController(AgentConfiguration agentConfiguration) {
        super(agentConfiguration);
    }

    @Override
    protected String packageManagerName() {
        return "nuget";
    }

    @Override
    protected @Nullable PackageInstallToZipResult executeInstall(PackageInstallCommand packageInstallCommand) {
        // The local cache alone is not enough; at least one configured source is required, and
        // this check runs before any directory is created.
        if (getAgent().getNugetConfigurations().isEmpty()) {
            throw new IllegalArgumentException("This agent has no nuget configured. Unable to nuget install %s"
                    .formatted(packageInstallCommand.determinePipPackage()));
        }
        // Set once the temp folder exists, so it is deleted when the install fails
        Path createdTempDir = null;
        try {
            // The cache entry is added ahead of the configured sources and carries no credential
            // or proxy.
            List<PackageSource> configurations = new ArrayList<>();

            // Create nuget cache directory if it does not exist yet
            if (!Files.exists(NUGET_PACKAGE_CACHE_DIR)) {
                // Only the cache needs to pre-exist; its URI is turned into a URL for the sources
                // list.
                Files.createDirectories(NUGET_PACKAGE_CACHE_DIR);
            }

            // Add .moderne/nuget cache directory
            configurations.add(new PackageSource(NUGET_PACKAGE_CACHE_DIR.toUri().toURL(), null, null, false));
            // Add configured package sources
            configurations.addAll(getAgent().getNugetConfigurations().stream()
                    .map(c -> new PackageSource(
                            c.url,
                            new PackageSource.Credential(c.username, c.password),
                            new PackageSource.ProxyConfig(c.proxy == null ? null : c.proxy.getHost(), c.proxy == null ? null : c.proxy.getPort()),
                            c.skipSsl))
                    .toList());

            // Assign a temp folder for nuget to download into
            Path tempDir = Files.createTempDirectory("nuget");
            createdTempDir = tempDir;
            // The engine is built lazily by the resolver. Each build picks its own free TCP port
            // and points NuGet at this install's temp folder.
            Supplier<DotNetRemotingServerEngine> remotingServerEngineSupplier = () ->
                    DotNetRemotingServerEngine.create(
                            DotNetRemotingServerEngine.Config.builder()
                                    .extractedDotnetBinaryDir(DOT_NET_SERVER_CACHE_DIR)
                                    .port(TcpUtils.findAvailableTcpPortInternal())
                                    .nugetPackagesFolder(tempDir.toAbsolutePath().toString())
                                    .build()
                    );

            // Default repositories are used unless a recipe configuration exists and its flag is
            // exactly Boolean.TRUE. A null configuration, a null flag or FALSE all give true.
            boolean useDefaultRepositories = getAgent().getRecipeConfiguration() == null || getAgent().getRecipeConfiguration().getUseOnlyConfigured() != Boolean.TRUE;
            InstallableRemotingRecipe recipe = RemoteRecipeResolver.resolve(
                    packageInstallCommand.packageName(),
                    packageInstallCommand.version(),
                    configurations,
                    useDefaultRepositories,
                    remotingServerEngineSupplier
            );
            log.debug("Successfully installed {}. Found {} recipes.",
                    packageInstallCommand.determinePipPackage(),
                    recipe.getRecipes().size());


            // The same id names the zip file and is returned in the result.
            UUID downloadId = UUID.randomUUID();
            // Files.createFile throws if a file with this name already exists.
            Path output = Files.createFile(getDownloadPath().resolve(
                    PackageInstallToZipResult.determineDownloadFilename(downloadId)));
            // Zipping must happen before the temp folder is merged and deleted below.
            FileUtils.zipDirectory(tempDir, output);
            // Packages that did not come from the local cache are merged into it
            if (!Objects.equals(recipe.getRecipePV().getRepository(), NUGET_PACKAGE_CACHE_DIR.toUri().toURL())) {
                FileUtils.copyAndMergeDirectoryContentInto(tempDir, NUGET_PACKAGE_CACHE_DIR);
            }

            FileUtils.deleteRecursively(tempDir);

            // The version and repository come from what the resolver picked, which can differ from
            // the requested version.
            return new PackageInstallToZipResult(
                    packageInstallCommand.packageName(),
                    recipe.getRecipePV().getVersion(),
                    recipe.getRecipePV().getRepository().toString(),
                    downloadId
            );
        } catch (IOException e) {
            // I/O failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            // Every other exception, including runtime ones thrown inside the try, is wrapped in a
            // plain RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Stays null if the failure came before the temp folder existed. After a successful
            // run the folder is already gone, so this is a best-effort second delete.
            if (createdTempDir != null) {
                FileUtils.tryDeleteRecursively(createdTempDir);
            }
        }
    }

    @MessageMapping("/nuget/install")
    public Mono<PackageInstallToZipResult> nugetInstallToZip(@Payload PackageInstallCommand packageInstallCommand) {
        return handleInstallToZip(packageInstallCommand);
    }

    @MessageMapping("/nuget/download")
    public Flux<DataBuffer> nugetDownloadZippedPackage(@Payload PackageDownloadCommand packageDownloadCommand) {
        return handleDownloadZippedPackage(packageDownloadCommand);
    }
}
