package io.moderne.agent.artifact.config;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Cache for POMs and maven-metadata.xml served through the agent, bound from
 * moderne.agent.recipe.pomCache. Without a type nothing is cached.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PomCacheConfiguration {
    @Nullable Type type;

    /**
     * How long a POM stays cached. The agent applies its default when unset.
     */
    @Nullable Duration pomTtl;

    /**
     * How long a maven-metadata.xml stays cached. The agent applies its default when unset.
     */
    @Nullable Duration metadataTtl;

    /**
     * Connection details, used when the type is REDIS.
     */
    @Nullable RedisPomCacheConfiguration redis;

    public enum Type {
        IN_MEMORY,
        REDIS
    }
}
