/*
 * Runs the shared /maven scenario with the REDIS POM cache on a local Redis at port 6379, database
 * 5, expecting RedisMavenCache, repeated fetches served from it, and the flush emptying that
 * database.
 */
package io.moderne.agent.maven;

import org.springframework.test.context.TestPropertySource;

/**
 * Uses database 5 of the machine's Redis, which the flush empties.
 */
@TestPropertySource(properties = {"moderne.agent.recipe.pomCache.type=REDIS",
        "moderne.agent.recipe.pomCache.redis.host=127.0.0.1", "moderne.agent.recipe.pomCache.redis.port=6379",
        "moderne.agent.recipe.pomCache.redis.database=5"})
class RedisPomCacheTest extends MavenProxyScenario {
    @Override
    Class<? extends MavenCache> expectedCache() {
        return RedisMavenCache.class;
    }

    @Override
    boolean caches() {
        return true;
    }
}
