/*
 * Installs a pip package into a throwaway virtual environment and zips only what the install added
 * to site-packages. The entries already present in the fresh venv are recorded before the install.
 * Each configured index is then tried in order until one succeeds, with each attempt timed. After
 * a success the installed version is read from pip freeze, the recorded entries are deleted, and
 * the rest is zipped into the download path. The whole temp tree holding the venv is removed in a
 * finally block, whatever the outcome.
 */
package io.moderne.agent.packagemanagement.pip;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.packagemanagement.FileUtils;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;
import io.moderne.agent.packagemanagement.RuntimeUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

@Slf4j
final class PipInstallUtils {
    /**
     * Applies to each pip install attempt separately, so several indexes can take several
     * multiples of this.
     */
    private static final int INSTALL_TIMEOUT_MINUTES = 5;

    private PipInstallUtils() {
    }


    /**
     * Installs the package and its dependencies into a virtual environment and zips the newly installed files.
     */
    static @Nullable PackageInstallToZipResult installToZip(PackageInstallCommand packageInstallCommand, Path downloadPath, List<PypiConfiguration> pypiConfigurations) {
        UUID downloadId = UUID.randomUUID();
        // A UUID with its four dashes removed, giving a 32-character name that is also a single
        // shell word.
        String venvName = downloadId.toString().replaceAll("-", "");
        Path venvPath = null;
        try {
            // Create a virtual environment to download into
            venvPath = createVirtualEnv(venvName);

            // Get a reference here to all existing packages, so we can bundle only the new ones in the ZIP file.
            // site-packages is a convention of Python package management, thus should work regardless of python version.
            Path venvPackagesPath = FileUtils.findMatchingDir("%s/lib/python*/site-packages/".formatted(venvPath));
            if (venvPackagesPath == null) {
                throw new IllegalStateException("Unable to create suitable virtual environment to download package into");
            }
            // The snapshot is taken before any install so that it holds only what the empty venv
            // ships with.
            List<Path> existingFiles = FileUtils.findExistingFilesAndFolders(venvPackagesPath);

            // Try and download the package into the virtual environment
            PypiConfiguration foundIn = findInIndexes(packageInstallCommand, pypiConfigurations, venvPath);

            // Null only when every index reported the package as missing; other failures have
            // already thrown.
            if (foundIn == null) {
                return null;
            }

            String version = findInstalledVersion(venvPath, packageInstallCommand.packageName());

            // Zip up all the new or modified files
            Path output = Files.createFile(downloadPath.resolve(
                    PackageInstallToZipResult.determineDownloadFilename(downloadId)));

            // Remove all files that already existed in the venv (we want to return only new files/ modified files).
            existingFiles.forEach(FileUtils::tryDeleteRecursively);

            FileUtils.zipDirectory(venvPackagesPath, output);
            // The returned source is the URL of the first index that had the package.
            return new PackageInstallToZipResult(
                    packageInstallCommand.packageName(),
                    version,
                    foundIn.getUrl().toString(),
                    downloadId
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        } finally {
            // venvPath is <temp>/<user>/<venvName>. For example, /tmp/venv123/alice/abc is removed
            // from /tmp/venv123 upward, so the temp directory goes with the venv.
            if (venvPath != null) {
                // The whole temp directory goes, with the user folder that holds the venv
                FileUtils.tryDeleteRecursively(venvPath.getParent().getParent());
            }
        }
    }

    /**
     * Tries indexes in list order and stops at the first success; a null result means none had the
     * package.
     */
    private static @Nullable PypiConfiguration findInIndexes(PackageInstallCommand packageInstallCommand, List<PypiConfiguration> pypiConfigurations, Path venvPath) {
        for (PypiConfiguration pypiConfiguration : pypiConfigurations) {
            Timer.Sample sample = Timer.start();
            boolean found = installPackage(venvPath, packageInstallCommand, pypiConfiguration);

            // One timer per index URL and outcome; registering the same name and tags again
            // returns the existing Micrometer timer.
            Timer timer = Timer.builder("moderne.agent.pip.install")
                    .tag("index.url", pypiConfiguration.getUrl().toString())
                    .tag("outcome", found ? "found" : "not.found")
                    .register(Metrics.globalRegistry);
            // The sample is stopped only when installPackage returns. An exception skips the
            // recording and stops the loop.
            sample.stop(timer);

            if (found) {
                log.info("Pip package {} found in PyPI index {}",
                        packageInstallCommand.determinePipPackage(),
                        pypiConfiguration.getUrl()
                );
                return pypiConfiguration;
            }
        }
        return null;
    }

    /**
     * Builds <temp>/venv…/<user>/<venvName> by running python3 -m venv inside the user folder, and
     * returns the venv's own path.
     */
    private static Path createVirtualEnv(String venvName) {
        try {
            String userName = System.getProperty("user.name");
            // A blank or missing user.name falls back to a fixed folder name, so the resolved path
            // never has an empty segment.
            if (StringUtils.isBlank(userName)) {
                userName = "unknown";
            }
            Path venvHome = Files.createTempDirectory("venv").resolve(userName);
            Files.createDirectories(venvHome);
            RuntimeUtils.exec(venvHome, "python3 -m venv %s".formatted(venvName));
            return venvHome.resolve(venvName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns true when pip exits normally. Returns false only when stderr says no matching
     * version or distribution exists. Timeouts and every other failure throw, which ends the
     * search over indexes.
     */
    private static boolean installPackage(Path venvPath, PackageInstallCommand installCommand, PypiConfiguration pypiConfiguration) {
        try {
            // Empty unless SSL is skipped; when set it carries its own leading space so the
            // command stays well formed.
            String trustedHost = "";
            if (pypiConfiguration.isSkipSsl()) {
                // Ignore the SSL configuration if configured to do so
                trustedHost = " --trusted-host %s".formatted(pypiConfiguration.getUrl().getHost());
            }
            // A pinned version forces a reinstall while an unpinned one upgrades. The package spec
            // is shell-quoted and run after sourcing the venv's activate script.
            String out = RuntimeUtils.exec(
                    venvPath,
                    ". bin/activate && python3 -m pip install --no-python-version-warning --disable-pip-version-check %s --index-url %s%s %s".formatted(
                            installCommand.version() != null ? "--force-reinstall" : "--upgrade",
                            pypiConfiguration.determineIndexUrlWithAuth(),
                            trustedHost,
                            shellQuote(installCommand.determinePipPackage())
                    ), Duration.ofMinutes(INSTALL_TIMEOUT_MINUTES));
            log.debug("Pip install output:\n{}", out);
            return true;
        } catch (RuntimeUtils.TimeoutException ex) {
            throw new IllegalStateException("Pip install timed out after %s minutes while trying to pip install %s from %s.".formatted(
                    INSTALL_TIMEOUT_MINUTES, installCommand.determinePipPackage(), pypiConfiguration.getUrl()));
        } catch (RuntimeUtils.ExecException execException) {
            if (log.isTraceEnabled()) {
                log.trace("Pip install failed command {} in directory {}  with exit code {}:\n{}\n{}\n",
                        execException.getCommand(), execException.getWorkingDir(), execException.getExitCode(), execException.getOut(), execException.getError());
            } else if (log.isDebugEnabled()) {
                log.debug("Pip install failed with exit code {}:\n{}\n{}\n", execException.getExitCode(), execException.getOut(), execException.getError());
            }
            // The first phrase is matched on stderr as-is, the second on its lowercased form.
            if (execException.getError().contains("could not find a version that satisfies the requirement") ||
                    execException.getError().toLowerCase().contains("no matching distribution found for")) {
                // Ignore PyPIs that are missing the package
                log.warn("pip package {} not found in index {}", installCommand.determinePipPackage(), pypiConfiguration.getUrl(), execException);
                return false;
            }
            log.error("Pip install failed while trying to pip install %s from %s".formatted(installCommand.determinePipPackage(), pypiConfiguration.getUrl()), execException);
            // We had some other non-recoverable issue
            throw new IllegalStateException("Pip install failed while trying to pip install %s from %s".formatted(installCommand.determinePipPackage(), pypiConfiguration.getUrl()), execException);
        } catch (Throwable other) {
            // Catches any Throwable, Errors included, and turns it into an IllegalStateException.
            log.error("Pip install failed while trying to pip install %s from %s with cause: %s".formatted(installCommand.determinePipPackage(), pypiConfiguration.getUrl(), other.getClass().getSimpleName()), other);
            // The thrown message names the cause's class when there is one, otherwise the class of
            // the caught throwable.
            throw new IllegalStateException("Pip install failed while trying to pip install %s from %s with cause: %s".formatted(installCommand.determinePipPackage(), pypiConfiguration.getUrl(), other.getCause() == null ? other.getClass().getSimpleName() : other.getCause().getClass().getSimpleName()));
        }
    }

    /**
     * Sources the venv's activate script, then filters pip freeze for the name with underscores
     * turned into hyphens plus "=". For example, "my_pkg" greps for the word 'my-pkg=', matches
     * "my-pkg==1.2.3", and awk splitting on "==" yields "1.2.3" with the newline stripped. An
     * empty string comes back if no line matches.
     */
    public static String findInstalledVersion(Path venvPath, String name) {
        return RuntimeUtils.exec(venvPath, ". bin/activate && python3 -m pip freeze | grep -w %s | awk -F '==' {'print $2'} | tr -d '\\n'".formatted(shellQuote(name.replace('_', '-') + "=")));
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote closes the string, adds an escaped quote and reopens, so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
