/*
 * Runs the shared /maven scenario with the IN_MEMORY POM cache, expecting InMemoryMavenCache and
 * repeated fetches served from it.
 */
package io.moderne.agent.maven;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "moderne.agent.recipe.pomCache.type=IN_MEMORY")
class InMemoryPomCacheTest extends MavenProxyScenario {
    @Override
    Class<? extends MavenCache> expectedCache() {
        return InMemoryMavenCache.class;
    }

    @Override
    boolean caches() {
        return true;
    }
}
