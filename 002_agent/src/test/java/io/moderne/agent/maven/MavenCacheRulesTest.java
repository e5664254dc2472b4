/*
 * Checks the caching rules shared by the in-memory and Redis caches: separate lifetimes for POMs
 * and metadata, remembering not-found results and 403 errors, coalescing concurrent loads and
 * flushing. Each cache is driven through get with a loader function that counts calls in loads, so
 * a test can tell cache hits from origin loads. The Redis cache is one static instance on database
 * 5 of a local Redis, flushed after all tests.
 */
package io.moderne.agent.maven;

import io.moderne.agent.artifact.config.RedisPomCacheConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The caching rules of the in-memory cache and of the Redis cache (database 5 of the machine's Redis).
 */
class MavenCacheRulesTest {
    static final Duration POM_TTL = Duration.ofMinutes(60);
    static final Duration METADATA_TTL = Duration.ofMinutes(10);
    static RedisMavenCache redis;

    /**
     * A random path per test instance keeps keys from colliding across tests and with entries left
     * in Redis.
     */
    final String base = "http://127.0.0.1/" + UUID.randomUUID();
    final AtomicInteger loads = new AtomicInteger();

    @BeforeAll
    static void connect() {
        redis = new RedisMavenCache(new RedisPomCacheConfiguration("127.0.0.1", 6379, 5, null, null, null),
                POM_TTL, METADATA_TTL);
    }

    @AfterAll
    static void flushRedis() {
        redis.flush();
    }

    static Stream<MavenCache> caches() {
        return Stream.of(new InMemoryMavenCache(POM_TTL, METADATA_TTL), redis);
    }

    /**
     * The count rises when the cache calls the function, so a loader the cache never invokes
     * leaves loads unchanged.
     */
    Function<String, Mono<Optional<byte[]>>> loader(Mono<Optional<byte[]>> answer) {
        return uri -> {
            loads.incrementAndGet();
            return answer;
        };
    }

    Function<String, Mono<Optional<byte[]>>> pom() {
        return loader(Mono.just(Optional.of("<project/>".getBytes())));
    }

    String outcome(MavenCache cache, String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        // Blocks for the result and keeps only its outcome label, such as miss, hit or coalesced.
        return cache.get(uri, loader).block().outcome();
    }

    @Test
    void inMemoryExpiresMetadataAndPomsAfterTheirOwnTtl() {
        AtomicLong nanos = new AtomicLong();
        // The cache reads time from nanos, so the test moves time forward without waiting.
        InMemoryMavenCache cache = new InMemoryMavenCache(POM_TTL, METADATA_TTL, nanos::get);
        String pom = base + "/a-1.pom";
        String metadata = base + "/maven-metadata.xml";
        outcome(cache, pom, pom());
        outcome(cache, metadata, pom());

        // At 11 minutes the 10-minute metadata entry has expired while the 60-minute POM entry is
        // still held.
        nanos.addAndGet(Duration.ofMinutes(11).toNanos());
        assertThat(outcome(cache, metadata, pom())).isEqualTo("miss");
        assertThat(outcome(cache, pom, pom())).isEqualTo("hit");

        // 50 more minutes makes 61 in total, past the POM lifetime.
        nanos.addAndGet(Duration.ofMinutes(50).toNanos());
        assertThat(outcome(cache, pom, pom())).isEqualTo("miss");
    }

    @Test
    void redisStoresEachKindWithItsTtl() {
        String pom = base + "/a-1.pom";
        String metadata = base + "/maven-metadata.xml";
        outcome(redis, pom, pom());
        outcome(redis, metadata, pom());
        // The remaining lifetime in seconds falls just under 3600 for a POM and 600 for metadata,
        // allowing for time passed since the write.
        assertThat(redis.redisTemplate.getExpire(pom, TimeUnit.SECONDS)).isBetween(3500L, 3600L);
        assertThat(redis.redisTemplate.getExpire(metadata, TimeUnit.SECONDS)).isBetween(500L, 600L);
    }

    @ParameterizedTest
    @MethodSource("caches")
    void notFoundIsCachedAsAnEmptyValue(MavenCache cache) {
        String missing = base + "/a-2.pom";
        Function<String, Mono<Optional<byte[]>>> notFound = loader(Mono.just(Optional.empty()));
        assertThat(cache.get(missing, notFound).block()).isEqualTo(new MavenCache.CacheResult(Optional.empty(), "miss"));
        // The second get returns the empty result as a hit, with the loader called only once.
        assertThat(cache.get(missing, notFound).block()).isEqualTo(new MavenCache.CacheResult(Optional.empty(), "hit"));
        assertThat(loads).hasValue(1);
        if (cache == redis) {
            // In Redis the not-found result is stored as an empty value, not as a missing key.
            assertThat(redis.redisTemplate.opsForValue().get(missing)).isEmpty();
        }
    }

    @ParameterizedTest
    @MethodSource("caches")
    void onlyLastingClientErrorsAreRemembered(MavenCache cache) {
        // 403 stands for a lasting client error; 429 and 500 are passed on but not remembered.
        for (int status : new int[]{403, 429, 500}) {
            String uri = base + "/" + status + ".pom";
            loads.set(0);
            for (int i = 0; i < 2; i++) {
                assertThatThrownBy(() -> outcome(cache, uri, loader(Mono.error(new HttpStatusException(status)))))
                        .isInstanceOfSatisfying(HttpStatusException.class,
                                e -> assertThat(e.getStatusCode()).isEqualTo(status));
            }
            // A remembered 403 needs one origin call for two gets; the others need two.
            assertThat(loads).as("origin calls for %d", status).hasValue(status == 403 ? 1 : 2);
        }
    }

    @ParameterizedTest
    @MethodSource("caches")
    void concurrentCallersShareOneLoad(MavenCache cache) {
        String pom = base + "/a-1.pom";
        Sinks.One<Optional<byte[]>> origin = Sinks.one();
        // toFuture subscribes at once, so both gets are in flight before the sink emits.
        CompletableFuture<MavenCache.CacheResult> first = cache.get(pom, loader(origin.asMono())).toFuture();
        CompletableFuture<MavenCache.CacheResult> second = cache.get(pom, loader(origin.asMono())).toFuture();
        origin.tryEmitValue(Optional.of("<project/>".getBytes()));

        assertThat(first.join().outcome()).isEqualTo("miss");
        // The second caller shares the first load instead of calling its own loader, so loads
        // stays at 1.
        assertThat(second.join().outcome()).isEqualTo("coalesced");
        assertThat(second.join().value()).contains("<project/>".getBytes());
        assertThat(outcome(cache, pom, pom())).isEqualTo("hit");
        assertThat(loads).hasValue(1);
    }

    @ParameterizedTest
    @MethodSource("caches")
    void flushForgetsValuesAndClientErrors(MavenCache cache) {
        String pom = base + "/a-1.pom";
        String forbidden = base + "/403.pom";
        Function<String, Mono<Optional<byte[]>>> denied = loader(Mono.error(new HttpStatusException(403)));
        outcome(cache, pom, pom());
        assertThatThrownBy(() -> outcome(cache, forbidden, denied));

        cache.flush();
        assertThat(outcome(cache, pom, pom())).isEqualTo("miss");
        assertThatThrownBy(() -> outcome(cache, forbidden, denied));
        // Four loads: the POM and the 403 once before the flush and once after, showing both were
        // forgotten.
        assertThat(loads).hasValue(4);
    }
}
