package io.moderne.agent.packagemanagement;

import io.moderne.agent.packagemanagement.pip.PypiConfiguration;

import java.util.List;
import java.util.stream.Collectors;

/**
 * No configured index held the requested package. The message names the package, its version
 * when one was asked for, and the index URLs that were tried (without credentials).
 */
public class PackageNotFoundException extends RuntimeException {
    public PackageNotFoundException(PackageInstallCommand packageInstallCommand, List<PypiConfiguration> pypiConfigurations) {
        super(message(packageInstallCommand, pypiConfigurations));
    }

    private static String message(PackageInstallCommand packageInstallCommand, List<PypiConfiguration> pypiConfigurations) {
        String pkg = packageInstallCommand.version() == null ?
                packageInstallCommand.packageName() :
                "%s version %s".formatted(packageInstallCommand.packageName(), packageInstallCommand.version());
        String indexes = pypiConfigurations.stream()
                .map(c -> String.valueOf(c.getUrl()))
                .collect(Collectors.joining(", ", "[", "]"));
        return "Package %s not found in any of the configured indexes %s".formatted(pkg, indexes);
    }
}
