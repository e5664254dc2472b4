package io.moderne.agent.maven;

import java.util.Optional;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Passthrough Maven cache — always calls the origin loader, never caches.
 */
public class NoOpMavenCache implements MavenCache {
    @Override
    public Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        // The loader runs on every call. Its errors pass through unchanged, and client errors are
        // not remembered.
        return loader.apply(uri).map(value -> new CacheResult(value, "miss"));
    }

    @Override
    public void flush() {
    }
}
