package io.moderne.agent.maven;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Cache for Maven POM and metadata requests with singleflight semantics: at most
 * one in-flight origin fetch per URI, with callers waiting on its result.
 *
 * <p>Implementations store {@code Optional<byte[]>}: {@code Optional.of(bytes)}
 * for artifact content, {@code Optional.empty()} for a 404 (cached as a
 * legitimate answer). Origin errors propagate as exceptions and are not stored
 * as values; cacheable client errors are remembered for
 * {@link #CLIENT_ERROR_CACHE_DURATION}.
 *
 * <p>Three implementations:
 * <ul>
 *   <li>{@link NoOpMavenCache} — passthrough, no caching</li>
 *   <li>{@link InMemoryMavenCache} — Caffeine-backed, per-entry TTL by URI type</li>
 *   <li>{@link RedisMavenCache} — Redis-backed with local in-flight deduplication</li>
 * </ul>
 *
 */
public interface MavenCache {
    /**
     * Both caching implementations use this as an expire-after-write window for remembered client
     * errors.
     */
    Duration CLIENT_ERROR_CACHE_DURATION = Duration.ofMinutes(10);

    /**
     * POM and metadata bytes with cache-hit outcome label for metrics.
     *
     * @param value  The content bytes, or {@code Optional.empty()} for a 404.
     * @param outcome One of {@code "hit"}, {@code "miss"}, or {@code "coalesced"}.
     *                For {@link NoOpMavenCache} this is always {@code "miss"}.
     */
    record CacheResult(Optional<byte[]> value, String outcome) {
    }

    /**
     * This is a suffix match on the file name after a slash. MavenController.isCacheable uses the
     * same suffix, so cached metadata and TTL selection agree.
     */
    static boolean isMetadata(String uri) {
        return uri.endsWith("/maven-metadata.xml");
    }

    /**
     * Get cached bytes for a URI, fetching from origin on miss with singleflight.
     *
     * @param uri    The full Maven repository URI for the artifact or metadata file.
     * @param loader Function to load the value from origin. Returns
     *               {@code Optional.of(bytes)} for content or {@code Optional.empty()} for 404.
     *               Must not return a Mono that errors on 404; use {@code Optional.empty()} instead.
     * @return A Mono containing the result with cache outcome label.
     */
    Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader);

    /**
     * Bust all cached entries.
     */
    void flush();
}
