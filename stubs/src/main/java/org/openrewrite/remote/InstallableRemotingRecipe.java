// Stand-in for the maker's InstallableRemotingRecipe (org.openrewrite.remote), written from its callers.
package org.openrewrite.remote;

import java.net.URL;
import java.util.List;

import lombok.Value;

/**
 * A recipe package restored by a remoting server: which package version came from which source,
 * and the recipe assemblies it ships.
 */
@Value
public class InstallableRemotingRecipe {
    RecipePackageVersion recipePV;
    /**
     * Names of the assemblies (".dll" under "lib/", without extension) the package ships.
     */
    List<String> recipes;

    @Value
    public static class RecipePackageVersion {
        String packageId;
        String version;
        /**
         * The URL of the package source the package was restored from.
         */
        URL repository;
    }
}
