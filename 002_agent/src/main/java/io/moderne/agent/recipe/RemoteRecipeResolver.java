package io.moderne.agent.recipe;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.csharp.remote.DotNetRemotingServerEngine;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;

/**
 * Resolves a recipe package through a remoting server engine, which restores it into its packages
 * folder.
 */
public final class RemoteRecipeResolver {
    /**
     * The nuget.org v3 service index, searched after the given sources when default repositories
     * are used.
     */
    static final String NUGET_ORG_V3 = "https://api.nuget.org/v3/index.json";

    private RemoteRecipeResolver() {
    }

    /**
     * Installs {@code name} at {@code version} (the newest when null) from the sources, in order,
     * with a new engine from the supplier that is closed afterwards.
     *
     * @throws IllegalArgumentException when no source has the package
     * @throws IOException              when a source cannot be read or the package cannot be restored
     */
    public static InstallableRemotingRecipe resolve(String name, @Nullable String version, List<PackageSource> packageSources,
                                                    boolean useDefaultRepositories,
                                                    Supplier<DotNetRemotingServerEngine> engineSupplier) throws IOException {
        List<PackageSource> sources = new ArrayList<>(packageSources);
        if (useDefaultRepositories) {
            sources.add(new PackageSource(URI.create(NUGET_ORG_V3).toURL(), null, null, false));
        }
        try (DotNetRemotingServerEngine engine = engineSupplier.get()) {
            InstallableRemotingRecipe recipe = engine.installRecipePackage(name, version, sources);
            if (recipe == null) {
                throw new IllegalArgumentException("NuGet package %s%s was not found in %s".formatted(
                        name, version == null ? "" : " " + version,
                        sources.stream().map(s -> s.getSource().toString()).toList()));
            }
            return recipe;
        }
    }
}
