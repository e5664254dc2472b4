package io.moderne.agent.pip;

import org.jspecify.annotations.Nullable;

public record PipInstallCommand(
        String packageName,
        @Nullable String version
) {
    /**
     * A null version yields the bare name; otherwise a pin like "foo==1.2".
     */
    public String determinePackage() {
        if (version == null) {
            return packageName;
        }
        return "%s==%s".formatted(packageName, version);
    }
}
