/*
 * Caches Maven origin responses in Redis with the URI as key, raw byte values and a TTL chosen per
 * URI at write time. get first checks a local Caffeine cache of remembered client errors, then
 * joins or starts a shared load in a local in-flight map. That load reads Redis, calls the loader
 * on a miss or a Redis failure, and writes the loader's result back. Redis read and write failures
 * are logged at debug level and do not fail the request. The public constructor builds a Lettuce
 * connection from a Cloud Foundry binding or from explicit settings and probes it before use.
 */
package io.moderne.agent.maven;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;
import io.moderne.agent.artifact.config.RedisPomCacheConfiguration;
import io.pivotal.cfenv.core.CfCredentials;
import io.pivotal.cfenv.core.CfEnv;
import io.pivotal.cfenv.core.UriInfo;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import reactor.core.publisher.Mono;

/**
 * Redis-backed Maven POM/metadata cache.
 *
 * <p>Provides local in-flight deduplication via a {@code ConcurrentHashMap<String, Mono<CacheResult>>}:
 * when multiple concurrent callers request the same URI, only one triggers a Redis get + optional
 * origin fetch; the rest share the result via {@code Mono.cache()}. The entry is removed on completion.
 *
 * <p>TTL is set per-URI type: the metadata TTL for {@code maven-metadata.xml},
 * the POM TTL for all other URIs.
 *
 * <p>404 results are stored as byte arrays with length 0 in Redis and read back as
 * {@code Optional.empty()} rather than being treated as errors.
 *
 * <p>Supports both a configured Redis instance and Cloud Foundry service bindings via Pivotal CF-Env.
 */
@Slf4j
public class RedisMavenCache implements MavenCache {
    /**
     * Holds at most one shared Mono per URI while its load is running; each entry removes itself
     * when that load terminates.
     */
    private final ConcurrentHashMap<String, Mono<CacheResult>> inFlight = new ConcurrentHashMap<>();
    /**
     * Local to this object, with no size bound, and each entry expires after the shared
     * client-error duration.
     */
    private final Cache<String, HttpStatusException> clientErrors = Caffeine.newBuilder()
            .expireAfterWrite(CLIENT_ERROR_CACHE_DURATION)
            .recordStats()
            .build();

    /**
     * Uses String keys and an identity value serializer, so Redis holds exactly the bytes the
     * loader produced.
     */
    final RedisTemplate<String, byte[]> redisTemplate;
    final Duration pomTtl;
    final Duration metadataTtl;

    /**
     * Throws when there is no Cloud Foundry environment and redisConfig is null, and rethrows when
     * the startup probe fails.
     */
    public RedisMavenCache(@Nullable RedisPomCacheConfiguration redisConfig,
                           Duration pomTtl,
                           Duration metadataTtl) {
        this.pomTtl = pomTtl;
        this.metadataTtl = metadataTtl;

        this.redisTemplate = new RedisTemplate<>();
        this.redisTemplate.setConnectionFactory(createConnectionFactory(redisConfig));
        this.redisTemplate.setKeySerializer(new StringRedisSerializer());
        // Identity serializer: byte arrays go into Redis and come back untouched, with a
        // zero-length array standing for a 404.
        this.redisTemplate.setValueSerializer(new RedisSerializer<byte[]>() {
            @Override
            public byte[] serialize(byte[] bytes) {
                return bytes;
            }

            @Override
            public byte[] deserialize(byte[] bytes) {
                return bytes;
            }
        });
        // Called after the factory and serializers are set so the template starts with them, and
        // the probe below then runs against the ready template.
        redisTemplate.afterPropertiesSet();
        verifyConnection();
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, clientErrors,
                "Agent Maven cache - RedisMavenCache client errors", new String[0]);
    }

    /**
     * Uses the given {@link RedisTemplate} as is, without creating or verifying a connection.
     */
    RedisMavenCache(RedisTemplate<String, byte[]> redisTemplate,
                    Duration pomTtl,
                    Duration metadataTtl) {
        // Skips serializer setup and the probe, so the given template must already handle String
        // keys and byte[] values.
        this.redisTemplate = redisTemplate;
        this.pomTtl = pomTtl;
        this.metadataTtl = metadataTtl;
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, clientErrors,
                "Agent Maven cache - RedisMavenCache client errors", new String[0]);
    }

    @SuppressWarnings("null")
    @Override
    public Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        // A remembered client error fails at once, without touching Redis or the in-flight map.
        HttpStatusException cachedError = clientErrors.getIfPresent(uri);
        if (cachedError != null) {
            return Mono.error(cachedError);
        }

        AtomicBoolean lambdaInvoked = new AtomicBoolean(false);
        // computeIfAbsent runs the lambda at most once per absent key, so one caller builds the
        // load and the flag marks that caller, while the others receive the same Mono.
        Mono<CacheResult> result = inFlight.computeIfAbsent(uri, k -> {
            lambdaInvoked.set(true);
            // The Redis read in loadFromRedisOrOrigin runs right here, while the Mono is being
            // built inside computeIfAbsent, not when it is subscribed.
            return loadFromRedisOrOrigin(k, loader)
                    .doOnError(e -> {
                        if (e instanceof HttpStatusException hse && hse.isCacheableClientError()) {
                            clientErrors.put(k, hse);
                        }
                    })
                    .doFinally(sig -> inFlight.remove(k))
                    .cache();
        });
        // The creator keeps the underlying hit or miss label and joiners are relabelled; for
        // example, three concurrent misses yield one miss and two coalesced.
        return result.map(cr -> lambdaInvoked.get()
                ? cr
                : new CacheResult(cr.value(), "coalesced"));
    }

    private Mono<CacheResult> loadFromRedisOrOrigin(String uri,
                                                     Function<String, Mono<Optional<byte[]>>> loader) {
        try {
            ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue();
            // A blocking GET, where null means the key is absent or expired.
            byte[] cached = valueOps.get(uri);
            if (cached != null) {
                // A zero-length value decodes as a 404, matching how the write below stores an
                // empty Optional.
                Optional<byte[]> value = cached.length == 0 ? Optional.empty() : Optional.of(cached);
                return Mono.just(new CacheResult(value, "hit"));
            }
        } catch (Throwable e) {
            log.debug("Redis get failed for {}, falling through to loader", uri, e);
        }

        // Only successful loader results are written, and loader errors pass through with nothing
        // stored.
        return loader.apply(uri).map(result -> {
            try {
                // For example, a URI ending in /maven-metadata.xml is stored with the metadata TTL
                // and a .pom URI with the POM TTL.
                Duration ttl = MavenCache.isMetadata(uri) ? metadataTtl : pomTtl;
                // Written with the TTL so the key expires in Redis itself, and an empty Optional
                // is stored as zero bytes.
                redisTemplate.opsForValue().set(uri, result.orElse(new byte[0]), ttl);
            } catch (Throwable e) {
                log.debug("Redis put failed for {}", uri, e);
            }
            // The value is returned even if the write failed, so a Redis outage only costs
            // repeated origin fetches.
            return new CacheResult(result, "miss");
        });
    }

    @SuppressWarnings({"ConstantConditions", "BlockingMethodInNonBlockingContext"})
    @Override
    public void flush() {
        // Local state is cleared before the Redis flush, so it is cleared even when the factory
        // check or the flush throws.
        inFlight.clear();
        clientErrors.invalidateAll();
        // Checked because a template passed to the package-private constructor need not have a
        // factory.
        if (redisTemplate.getConnectionFactory() == null) {
            throw new IllegalStateException("Redis connection factory is null");
        }
        try (RedisConnection connection = redisTemplate.getConnectionFactory().getConnection()) {
            // flushDb deletes every key in the selected database, not only the keys written here.
            connection.flushDb();
        }
    }

    private void verifyConnection() {
        try {
            ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue();
            // The value of this GET is ignored and only the round trip matters; any exception is
            // logged and rethrown, which fails construction.
            valueOps.get("test");
            log.info("Redis connection good.");
        } catch (Exception e) {
            log.error("Redis connection is not established.", e);
            throw e;
        }
    }

    // Uses the Cloud Foundry Redis service binding when running in CF,
    // otherwise the given POM cache configuration.
    private static RedisConnectionFactory createConnectionFactory(@Nullable RedisPomCacheConfiguration pomCacheConfiguration) {
        // Fields not set below keep the standalone configuration's defaults.
        RedisStandaloneConfiguration redisConfig = new RedisStandaloneConfiguration();
        LettuceClientConfiguration.LettuceClientConfigurationBuilder lettuceClientConfigurationBuilder = LettuceClientConfiguration.builder();
        CfEnv cfEnv = new CfEnv();
        if (cfEnv.isInCf()) {
            // Takes the binding whose label matches the regex .*-redis.
            CfCredentials redisCredentials = cfEnv.findCredentialsByLabel(".*-redis");
            log.info("Configuring redis with the following credential information");
            Map<String, Object> map = redisCredentials.getMap();
            String password = redisCredentials.getPassword();
            // Logs each credential entry except values equal to the password or username or whose
            // text contains the password.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Entries such as a URI may embed the password
                boolean containsPassword = password != null && !password.isEmpty()
                        && String.valueOf(entry.getValue()).contains(password);
                if (!entry.getValue().equals(password) && !containsPassword && !entry.getValue().equals(redisCredentials.getUsername())) {
                    log.info("CfCredentials entry: {}", entry);
                }
            }

            // getUri returns only a URI with the redis or rediss scheme, or null.
            final String[] REDIS_SCHEMES = { "redis", "rediss" };
            String uri = redisCredentials.getUri(REDIS_SCHEMES);
            if (uri == null) {
                // CF-Env couldn't find a URI starting with `redis://` or `rediss://`,
                // so build the configuration from the individual credentials
                redisConfig.setHostName(redisCredentials.getHost());
                redisConfig.setUsername(redisCredentials.getUsername());
                redisConfig.setPassword(redisCredentials.getPassword());
                // Prefer tls_port over the standard port
                Optional<String> tlsPort = Optional.ofNullable(redisCredentials.getString("tls_port"));
                if (tlsPort.isPresent()) {
                    redisConfig.setPort(Integer.parseInt(tlsPort.get()));
                    lettuceClientConfigurationBuilder.useSsl();
                } else if (redisCredentials.getPort() != null) {
                    redisConfig.setPort(Integer.parseInt(redisCredentials.getPort()));
                }
            } else {
                // Host, port and password come from the URI, and the rediss scheme turns on SSL;
                // no username is set in this branch.
                UriInfo uriInfo = new UriInfo(uri);
                redisConfig.setHostName(uriInfo.getHost());
                redisConfig.setPort(uriInfo.getPort());
                redisConfig.setPassword(uriInfo.getPassword());
                if (uriInfo.getScheme().equals("rediss")) {
                    lettuceClientConfigurationBuilder.useSsl();
                }
            }
        } else {
            // Outside Cloud Foundry explicit settings are required: port 0 falls back to 6379, the
            // standard Redis port, a null host to localhost, and a null database to 0.
            if (pomCacheConfiguration == null) {
                throw new IllegalStateException("Redis POM cache configured but no Redis connection details provided");
            }
            redisConfig.setPort(pomCacheConfiguration.getPort() == 0 ? 6379 : pomCacheConfiguration.getPort());
            redisConfig.setHostName(pomCacheConfiguration.getHost() == null ? "localhost" : pomCacheConfiguration.getHost());
            redisConfig.setDatabase(pomCacheConfiguration.getDatabase() == null ? 0 : pomCacheConfiguration.getDatabase());
            redisConfig.setUsername(pomCacheConfiguration.getUsername());
            redisConfig.setPassword(pomCacheConfiguration.getPassword());
            if (Boolean.TRUE.equals(pomCacheConfiguration.getSsl())) {
                lettuceClientConfigurationBuilder.useSsl();
            }
        }

        // afterPropertiesSet initialises the factory before the template uses it.
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(redisConfig, lettuceClientConfigurationBuilder.build());
        connectionFactory.afterPropertiesSet();
        return connectionFactory;
    }
}
