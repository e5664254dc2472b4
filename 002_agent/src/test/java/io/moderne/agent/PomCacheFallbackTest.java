package io.moderne.agent;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.maven.NoOpMavenCache;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

import java.net.ServerSocket;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class PomCacheFallbackTest {
    @Test
    void unreachableRedisMeansNoCache() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        AgentConfiguration config = new Binder(new MapConfigurationPropertySource(Map.of(
                "moderne.agent.token", "t",
                "moderne.agent.recipe.pom-cache.type", "REDIS",
                "moderne.agent.recipe.pom-cache.redis.host", "127.0.0.1",
                "moderne.agent.recipe.pom-cache.redis.port", String.valueOf(closedPort))))
                .bindOrCreate("moderne.agent", AgentConfiguration.class);
        assertThat(new Application().mavenCache(config)).isInstanceOf(NoOpMavenCache.class);
    }
}
