package io.moderne.agent.maven;

/**
 * Runs the /maven scenario with no cache setting, expecting NoOpMavenCache and every repeated
 * fetch reaching the repository.
 */
class NoPomCacheTest extends MavenProxyScenario {
    @Override
    Class<? extends MavenCache> expectedCache() {
        return NoOpMavenCache.class;
    }

    @Override
    boolean caches() {
        return false;
    }
}
