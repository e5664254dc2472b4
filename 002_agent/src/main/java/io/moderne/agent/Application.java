/*
 * Starts the agent as a Spring Boot application and defines its shared beans. main first installs
 * process-wide hooks: scheduler metrics, an ssh URL handler and a sink for dropped Reactor errors.
 * It then merges built-in default properties with optional overrides from local.properties before
 * the context runs. The bean methods supply a retry policy, JVM metrics, JSON and CBOR object
 * mappers, a thread that keeps the JVM alive, a Maven POM cache picked from configuration, and the
 * Maven and S3 AST sources taken from the agent's connect payload. Redis auto-configuration is
 * excluded, so a Redis cache exists only when mavenCache builds one.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.artifact.config.PomCacheConfiguration;
import io.moderne.agent.artifact.config.S3Configuration;
import io.moderne.agent.ast.maven.Maven;
import io.moderne.agent.ast.s3.S3;
import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.internal.SshURLStreamHandlerProvider;
import io.moderne.agent.maven.InMemoryMavenCache;
import io.moderne.agent.maven.MavenCache;
import io.moderne.agent.maven.NoOpMavenCache;
import io.moderne.agent.maven.RedisMavenCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import reactor.core.publisher.Hooks;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.RetryBackoffSpec;

@Slf4j
@SpringBootApplication
@EnableAutoConfiguration(exclude = {RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class})
@EnableConfigurationProperties({
        AgentConfiguration.class,
})
public class Application {

    // Present only when build information is available, which is why logVersion checks for null.
    @Autowired(required = false)
    BuildProperties buildProperties;

    // Runs on every context refresh, so each refresh logs the version again.
    @EventListener
    public void logVersion(ContextRefreshedEvent event) {
        if (buildProperties != null && buildProperties.getVersion() != null) {
            log.info("Moderne agent version: {}", buildProperties.getVersion());
        }
    }

    // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
    // second call. Both it and the Reactor hooks are set before application.run, so they are in
    // place before any bean starts.
    public static void main(String[] args) {
        // Enable Micrometer metrics for the Reactor schedulers
        Schedulers.enableMetrics();

        // Set up SSH URL stream handler for ssh:// URLs
        URL.setURLStreamHandlerFactory(new SshURLStreamHandlerProvider());

        // Errors that Reactor cannot deliver to a subscriber are logged to the moderne-monitoring
        // logger. The one case skipped is a CancellationException whose cause is another
        // CancellationException with a message containing Disposed; if that inner message is null,
        // the error is still logged.
        Hooks.onErrorDropped(t -> {
            if (t instanceof CancellationException && t.getCause() instanceof CancellationException ce) {
                // Don't log cancellations caused by disposal
                if (ce.getMessage() == null || !ce.getMessage().contains("Disposed")) {
                    Logger logger = LoggerFactory.getLogger("moderne-monitoring");
                    logger.error(t.getMessage(), t);
                }
            } else {
                Logger logger = LoggerFactory.getLogger("moderne-monitoring");
                logger.error(t.getMessage(), t);
            }
        });

        SpringApplication application = new SpringApplication(Application.class);
        Map<String, Object> defaultProperties = new HashMap<>();
        // Default properties have the lowest precedence in Spring Boot, so application properties,
        // environment variables and command-line arguments all override them.
        defaultProperties.put("spring.rsocket.server.port", 8096);
        defaultProperties.put("spring.graphql.schema.inspection.enabled", "false");

        // Optional local overrides of the default properties
        Properties properties = new Properties();
        // Read from the working directory; a missing or unreadable file is ignored and the
        // defaults stand. A matching key replaces a built-in default, so
        // spring.rsocket.server.port=9000 there replaces 8096.
        try (FileInputStream fis = new FileInputStream("local.properties")) {
            properties.load(fis);
            for (Map.Entry<Object, Object> prop : properties.entrySet()) {
                defaultProperties.put(prop.getKey().toString(), prop.getValue());
            }
        } catch (IOException ignored) {
        }
        application.setDefaultProperties(defaultProperties);
        application.run(args);
    }

    // Starts at 10 seconds and doubles each time up to a cap of 2 minutes, giving roughly 10, 20,
    // 40, 80 and then 120 seconds, with Reactor's default jitter added.
    @Bean
    RetryBackoffSpec retry() {
        // reconnect with exponential backoff up to a maximum of 2 minutes between attempts
        return RetryBackoffSpec.backoff(Long.MAX_VALUE, Duration.ofSeconds(10)).maxBackoff(Duration.ofMinutes(2));
    }

    @Bean
    JvmHeapPressureMetrics heapPressureMetrics() {
        return new JvmHeapPressureMetrics();
    }

    @Bean
    FileDescriptorMetrics fileDescriptorMetrics() {
        return new FileDescriptorMetrics();
    }

    /**
     * @return A bean that keeps the JVM alive, through a non-daemon thread, until the bean is disposed of.
     */
    @Bean
    public DisposableBean contextShutdownGate(ApplicationContext context) {
        // The latch starts at one, and disposing the bean counts it down. That releases the
        // waiting thread, so the JVM can exit once no other non-daemon thread is running. An
        // interrupt also ends the wait, after it is logged.
        CountDownLatch latch = new CountDownLatch(1);
        // The thread is named with the context id and startup time, so each context's gate thread
        // can be told apart.
        Thread await = new Thread(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                log.error("contextAwait interrupted", e);
            }
        }, "contextAwait-" + context.getId() + "-" + context.getStartupDate());

        // A daemon thread would not keep the JVM alive, so the thread must be non-daemon.
        await.setDaemon(false);
        await.start();
        return latch::countDown;
    }

    @Bean
    JavaTimeModule javaTimeModule() {
        return new JavaTimeModule();
    }

    /**
     * Defining the CBOR mapper turns off Boot's own ObjectMapper, so the JSON one is declared too.
     */
    @Bean
    @Primary
    ObjectMapper objectMapper(Jackson2ObjectMapperBuilder builder) {
        return builder.build();
    }

    @Bean
    ObjectMapper cborMapper(Jackson2ObjectMapperBuilder builder) {
        // createXmlMapper(false) stops the builder from producing an XML mapper, and the CBOR
        // factory makes this mapper read and write CBOR binary. Apart from that it is configured
        // the same way as the JSON mapper.
        return builder.createXmlMapper(false).factory(new CBORFactory()).build();
    }

    @Bean
    MavenCache mavenCache(AgentConfiguration agentConfiguration) {
        // Check if cache is configured
        if (agentConfiguration.getRecipeConfiguration() == null ||
                agentConfiguration.getRecipeConfiguration().getPomCache() == null ||
                agentConfiguration.getRecipeConfiguration().getPomCache().getType() == null) {
            // A missing recipe configuration, pom-cache section or cache type at any level means
            // no caching.
            return new NoOpMavenCache();
        }

        PomCacheConfiguration pomCacheConfig = agentConfiguration.getRecipeConfiguration().getPomCache();

        // Apply default TTLs if not configured
        // Default pomTtl = 60 minutes, metadataTtl = 10 minutes
        Duration pomTtl = pomCacheConfig.getPomTtl() != null
                ? pomCacheConfig.getPomTtl()
                : Duration.ofMinutes(60);
        // With a pomTtl of 30 minutes and no metadataTtl, the cache gets 30 and 10 minutes.
        Duration metadataTtl = pomCacheConfig.getMetadataTtl() != null
                ? pomCacheConfig.getMetadataTtl()
                : Duration.ofMinutes(10);

        // Instantiate the appropriate cache based on type
        return switch (pomCacheConfig.getType()) {
            case IN_MEMORY -> new InMemoryMavenCache(pomTtl, metadataTtl);
            // Catching Throwable means any Redis setup failure, including an Error, is logged and
            // replaced by no cache, so startup continues.
            case REDIS -> {
                try {
                    yield new RedisMavenCache(pomCacheConfig.getRedis(), pomTtl, metadataTtl);
                } catch (Throwable t) {
                    log.error("Failed to initialize RedisMavenCache. Falling back to no cache", t);
                    yield new NoOpMavenCache();
                }
            }
        };
    }

    @Bean
    public List<Maven> mavenRepositories(AgentConfiguration agentConfiguration) {
        List<Maven> mavenRepos = new ArrayList<>();
        // Retrieve all Maven repository configurations from the AgentConfiguration
        List<MavenConfiguration> configs = agentConfiguration.toConnectPayload().getMavenConfigurations();
        // The index counts every configuration, not only AST sources, so default directory numbers
        // can have gaps: if only the second entry is an AST source, it gets
        // ~/.moderne-maven/maven1. Using the index gives each source its own local repository.
        for (int i = 0; i < configs.size(); i++) {
            MavenConfiguration maven = configs.get(i);
            if (maven.isAstSource()) {
                if (!maven.hasExplicitLocalRepository()) {
                    // The default is set on the configuration object itself, before the Maven
                    // source is built from it.
                    maven.setLocalRepository(
                            Path.of(System.getProperty("user.home"))
                                    .resolve(".moderne-maven")
                                    .resolve("maven" + i)
                                    .toString()
                    );
                }
                // Configurations that are not AST sources produce no Maven source.
                mavenRepos.add(new Maven(maven, agentConfiguration.getAstDownloadScheduler()));
            }
        }
        return mavenRepos;
    }

    @Bean
    public List<S3> s3Buckets(AgentConfiguration agentConfiguration) {
        List<S3> s3Buckets = new ArrayList<>();
        // Retrieve all S3 bucket configurations from the AgentConfiguration
        List<S3Configuration> configs = agentConfiguration.toConnectPayload().getS3Configurations();
        // Every S3 configuration becomes a source, with no filtering. Each one gets the scheduler
        // returned by getAstDownloadScheduler.
        for (S3Configuration s3Config : configs) {
            s3Buckets.add(new S3(s3Config, agentConfiguration.getAstDownloadScheduler()));
        }
        return s3Buckets;
    }
}
