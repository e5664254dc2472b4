/*
 * Names a package to install and renders it as a pip requirement: the bare name, or name==version
 * when a version is pinned.
 */
package io.moderne.agent.packagemanagement;

import org.jspecify.annotations.Nullable;

public record PackageInstallCommand(
        String packageName,
        @Nullable String version
) {
    public String determinePipPackage() {
        if (version == null) {
            return packageName;
        }
        return "%s==%s".formatted(packageName, version);
    }
}
