package io.moderne.agent.recipe;

import io.moderne.agent.artifact.config.PomCacheConfiguration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Recipe settings, bound from moderne.agent.recipe.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecipeConfiguration {
    /**
     * Cache for POMs and maven-metadata.xml fetched through the agent. None when unset.
     */
    @Nullable PomCacheConfiguration pomCache;

    /**
     * Boxed and nullable so an unset value stays distinct from an explicit false.
     */
    @Nullable Boolean useOnlyConfigured;
}
