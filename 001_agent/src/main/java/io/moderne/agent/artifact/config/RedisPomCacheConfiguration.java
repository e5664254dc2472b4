package io.moderne.agent.artifact.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The Redis server behind a REDIS POM cache. A port of 0 and a null host or database leave the
 * agent's defaults in place.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RedisPomCacheConfiguration {
    @Nullable String host;

    int port;

    @Nullable Integer database;

    /**
     * Credentials are transient and left out of toString, keeping them out of Java serialization
     * and log output.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;

    @Nullable Boolean ssl;
}
