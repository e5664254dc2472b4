/*
 * Caches Maven origin responses in memory, keyed by URI, as Caffeine async futures, so concurrent
 * misses for one URI share a single loader call. A second, synchronous Caffeine cache remembers
 * cacheable client errors per URI. `get` checks that error cache first, which lets a remembered
 * error skip the loader entirely. `get` labels each result hit, miss or coalesced, based on a
 * snapshot taken before the lookup and a flag set inside it, and removes the URI from the main
 * cache when the load fails. Both caches share one ticker and report their stats to the global
 * Micrometer registry.
 */
package io.moderne.agent.maven;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.Ticker;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Caffeine-backed in-memory Maven POM/metadata cache with singleflight
 * semantics via {@link AsyncCache}.
 *
 * <p>Entries are sized by URI length + byte array length, with a 256 MB weight
 * budget. Per-entry expiry: metadata uses the metadata TTL, all other URIs use
 * the POM TTL. Ticker is injectable.
 *
 * <p>404 results are cached as {@code Optional.empty()} so subsequent requests
 * for the same missing resource are served from cache.
 */
public class InMemoryMavenCache implements MavenCache {
    /**
     * Holds the in-progress or completed load for each URI, and an empty Optional is a remembered
     * 404.
     */
    private final AsyncCache<String, Optional<byte[]>> cache;
    private final Cache<String, HttpStatusException> clientErrors;

    /**
     * Compared against the weigher's sum, so a 40-character URI holding a 2000-byte POM weighs
     * 2040, and a 404 entry weighs only its URI length.
     */
    static final long MAX_CACHE_WEIGHT = 256L * 1024 * 1024;

    public InMemoryMavenCache(Duration pomTtl, Duration metadataTtl) {
        this(pomTtl, metadataTtl, Ticker.systemTicker());
    }

    /**
     * Takes the ticker that drives expiry in both caches; the public constructor passes the system
     * ticker.
     */
    InMemoryMavenCache(Duration pomTtl, Duration metadataTtl, Ticker ticker) {
        cache = Caffeine.newBuilder()
            .ticker(ticker)
            .maximumWeight(MAX_CACHE_WEIGHT)
            .weigher((String uri, Optional<byte[]> value) ->
                uri.length() + value.map(b -> b.length).orElse(0))
            .expireAfter(new Expiry<String, Optional<byte[]>>() {
                @Override
                public long expireAfterCreate(
                        String uri,
                        Optional<byte[]> value,
                        long currentTime
                ) {
                    // The TTL is fixed at creation from the URI suffix: a URI ending in
                    // /maven-metadata.xml gets the metadata TTL, and anything else gets the POM
                    // TTL.
                    return MavenCache.isMetadata(uri)
                            ? metadataTtl.toNanos()
                            : pomTtl.toNanos();
                }

                @Override
                public long expireAfterUpdate(
                        String uri,
                        Optional<byte[]> value,
                        long currentTime,
                        long currentDuration
                ) {
                    // Entries are inserted once on miss and not updated.
                    // Keep existing TTL if Caffeine calls this (e.g., via put()).
                    return currentDuration;
                }

                @Override
                public long expireAfterRead(
                        String uri,
                        Optional<byte[]> value,
                        long currentTime,
                        long currentDuration
                ) {
                    // Reads leave the remaining lifetime unchanged, so frequent hits never extend
                    // an entry past its creation TTL.
                    return currentDuration;
                }
            })
            .recordStats()
            .buildAsync();

        // Expires a fixed time after each write and has no size bound; entries are added only from
        // the error path in get.
        this.clientErrors = Caffeine.newBuilder()
                .ticker(ticker)
                .expireAfterWrite(CLIENT_ERROR_CACHE_DURATION)
                .recordStats()
                .build();

        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache.synchronous(),
                "Agent Maven cache - InMemoryMavenCache", new String[0]);
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, clientErrors,
                "Agent Maven cache - InMemoryMavenCache client errors", new String[0]);
    }

    @Override
    public Mono<CacheResult> get(String uri,
                                 Function<String, Mono<Optional<byte[]>>> loader) {
        // Checked before the main cache, so a remembered client error fails at once for its whole
        // window without touching the loader.
        HttpStatusException cachedError = clientErrors.getIfPresent(uri);
        if (cachedError != null) {
            return Mono.error(cachedError);
        }

        // Taken before get: only a future that is already done and did not fail counts as a hit,
        // while a pending future means another caller's load is still running.
        CompletableFuture<Optional<byte[]>> alreadyCompleted = cache.getIfPresent(uri);
        boolean wasPresent = alreadyCompleted != null
                && alreadyCompleted.isDone()
                && !alreadyCompleted.isCompletedExceptionally();

        AtomicBoolean lambdaInvoked = new AtomicBoolean(false);
        // Caffeine runs this function only when the URI has no future, so the flag shows whether
        // this caller started the load; toFuture subscribes the loader and every concurrent caller
        // shares its result.
        CompletableFuture<Optional<byte[]>> future = cache.get(uri, (key, executor) -> {
            lambdaInvoked.set(true);
            return loader.apply(key).toFuture();
        });

        return Mono.fromFuture(future)
                .map(value -> {
                    // For example, the first caller runs the loader and gets miss, a second caller
                    // arriving while that future is pending gets coalesced, and a caller arriving
                    // after completion gets hit.
                    String outcome;
                    if (lambdaInvoked.get()) {
                        outcome = "miss";
                    } else if (wasPresent) {
                        outcome = "hit";
                    } else {
                        outcome = "coalesced";
                    }
                    return new CacheResult(value, outcome);
                })
                .doOnError(e -> {
                    // Removes the failed future so the next call runs the loader again instead of
                    // reusing the exception.
                    cache.synchronous().invalidate(uri);
                    // Only errors marked cacheable enter the client-error cache; every other
                    // failure is retried on the next request.
                    if (e instanceof HttpStatusException hse && hse.isCacheableClientError()) {
                        clientErrors.put(uri, hse);
                    }
                });
    }

    @Override
    public void flush() {
        // Empties both caches, so the next get for any URI starts a fresh load.
        cache.synchronous().invalidateAll();
        clientErrors.invalidateAll();
    }
}
