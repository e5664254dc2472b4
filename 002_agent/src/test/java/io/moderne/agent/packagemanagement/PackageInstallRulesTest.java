/*
 * Checks pip and NuGet install rules directly on the controllers, without a Spring context. agent
 * binds a flat property map to AgentConfiguration with a token always added, and each test builds
 * a controller from it. The pip tests use indexes from PypiIndex to show index order, version
 * pinning and the not-found message, that a hostile package name reaches the shell as one literal
 * argument, and that download names must stay inside the download folder. The NuGet and
 * missing-source tests check the error messages.
 */
package io.moderne.agent.packagemanagement;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.packagemanagement.nuget.NugetInstallProxyController;
import io.moderne.agent.packagemanagement.pip.PipInstallProxyController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PackageInstallRulesTest {
    @TempDir
    Path tmp;

    @Test
    void pipTriesIndexesInOrderAndPinsTheVersion() throws IOException {
        // The first index has only 1.0.0; the second has 1.0.0 and 2.0.0.
        PypiIndex.publish("rules-first", "rules-pkg", "1.0.0");
        PypiIndex.publish("rules-second", "rules-pkg", "1.0.0", "2.0.0");
        PipInstallProxyController pip = new PipInstallProxyController(agent(Map.of(
                "pypi[0].url", PypiIndex.url("rules-first"), "pypi[1].url", PypiIndex.url("rules-second"))));

        // The first index holding the package wins, even when a later one has a newer version
        assertThat(install(pip, null))
                .extracting(PackageInstallToZipResult::version, PackageInstallToZipResult::indexUrl)
                .containsExactly("1.0.0", PypiIndex.url("rules-first"));
        // A pinned version only the second index has comes from there
        assertThat(install(pip, "2.0.0"))
                .extracting(PackageInstallToZipResult::version, PackageInstallToZipResult::indexUrl)
                .containsExactly("2.0.0", PypiIndex.url("rules-second"));
        // A pinned version no index has is not found, and the error names it and the indexes tried
        assertThatThrownBy(() -> pip.handleInstallToZip(new PackageInstallCommand("rules-pkg", "3.0.0")).block())
                .isInstanceOf(PackageNotFoundException.class)
                .hasMessage("Package rules-pkg version 3.0.0 not found in any of the configured indexes [%s, %s]",
                        PypiIndex.url("rules-first"), PypiIndex.url("rules-second"));
    }

    @Test
    void pipPassesThePackageNameToTheShellAsOneLiteralArgument() {
        PipInstallProxyController pip = new PipInstallProxyController(agent(Map.of("pypi[0].url", PypiIndex.url("rules-first"))));
        Path marker = tmp.resolve("marker");

        // If the name were split by the shell, the command substitution or the text after the
        // semicolon would create the marker file.
        assertThatThrownBy(() -> pip.handleInstallToZip(new PackageInstallCommand("x'$(touch %s)'; touch %s".formatted(marker, marker), null)).block())
                .hasMessageStartingWith("Pip install failed while trying to pip install x'$(touch");
        assertThat(marker).doesNotExist();
    }

    @Test
    void downloadRefusesAFileOutsideTheDownloadFolder() {
        PipInstallProxyController pip = new PipInstallProxyController(agent(Map.of("pypi[0].url", PypiIndex.url("rules-first"))));

        // "../name.zip" leaves the download folder, and the empty name resolves to the folder
        // itself; both are refused.
        for (String name : new String[]{"../" + UUID.randomUUID() + ".zip", ""}) {
            assertThatThrownBy(() -> pip.handleDownloadZippedPackage(new Download(name)).blockLast())
                    .isInstanceOf(IllegalArgumentException.class)
                    .hasMessageStartingWith("Download file must be located inside");
        }
        // The folder still exists, so the empty name did not remove it.
        assertThat(pip.getDownloadPath()).isDirectory();
    }

    @Test
    void refusesWithoutConfiguredSources() {
        PackageInstallCommand command = new PackageInstallCommand("p", "1");
        // Only the token is set, so neither tool has a source and both refuse before installing.
        assertThatThrownBy(() -> new PipInstallProxyController(agent(Map.of())).handleInstallToZip(command).block())
                .hasMessage("This agent has no pypi configured. Unable to pip install p==1");
        assertThatThrownBy(() -> new NugetInstallProxyController(agent(Map.of())).handleInstallToZip(command).block())
                .hasMessage("This agent has no nuget configured. Unable to nuget install p==1");
    }

    @Test
    void nugetNotFoundNamesThePackageAndUsesOnlyConfiguredSourcesWhenAsked() throws IOException {
        Path feed = Files.createDirectories(tmp.resolve("feed"));
        // The feed is an empty folder, and useOnlyConfigured drops the public NuGet source from
        // the search.
        NugetInstallProxyController nuget = new NugetInstallProxyController(agent(Map.of(
                "nuget[0].url", "file:" + feed, "recipe.useOnlyConfigured", "true")));

        assertThatThrownBy(() -> nuget.handleInstallToZip(new PackageInstallCommand("Rules.Absent", "1.0.0")).block())
                .hasMessageContaining("NuGet package Rules.Absent 1.0.0 was not found in [")
                .hasMessageContaining("file:" + feed)
                .hasMessageNotContaining("nuget.org");
    }

    private static PackageInstallToZipResult install(PipInstallProxyController pip, String version) throws IOException {
        // The produced zip is deleted so each install leaves no files in the download folder.
        PackageInstallToZipResult result = pip.handleInstallToZip(new PackageInstallCommand("rules-pkg", version)).block();
        Files.delete(pip.getDownloadPath().resolve(result.determineDownloadFilename()));
        return result;
    }

    private static AgentConfiguration agent(Map<String, String> properties) {
        // Copied because the caller's Map.of is immutable; the token is added because binding the
        // configuration requires it.
        Map<String, String> all = new java.util.HashMap<>(properties);
        all.put("token", "t");
        // Keys are bound from the root, so "pypi[0].url" fills the first pypi entry.
        return new Binder(new MapConfigurationPropertySource(all)).bind("", AgentConfiguration.class).get();
    }

    /**
     * The record component supplies determineDownloadFilename directly, so the test sets the file
     * name the controller resolves.
     */
    record Download(String determineDownloadFilename) implements PackageDownloadCommand {
        @Override
        public String packageName() {
            return "p";
        }

        @Override
        public UUID downloadId() {
            // A new id on every call; the tests only check the file name.
            return UUID.randomUUID();
        }
    }
}
