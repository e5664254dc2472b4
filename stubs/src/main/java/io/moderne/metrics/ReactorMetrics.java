// Stand-in for the maker's ReactorMetrics (io.moderne.metrics), written from its callers.
package io.moderne.metrics;

import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Functions for {@code transform} that time a publisher into the global registry: the sample is
 * stopped with success tags on completion and with error tags on error. A long task timer sample,
 * when given, is stopped on any termination, cancellation included.
 */
public final class ReactorMetrics {

    private ReactorMetrics() {
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return recordFluxMetrics(sample, timer, null);
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer,
                                                                  LongTaskTimer.@Nullable Sample longTaskTimer) {
        return flux -> flux
                .doOnComplete(() -> success(sample, timer))
                .doOnError(t -> error(sample, timer, t))
                .doFinally(signal -> stop(longTaskTimer));
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return recordMonoMetrics(sample, timer, null);
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer,
                                                                  LongTaskTimer.@Nullable Sample longTaskTimer) {
        // doOnSuccess also covers a Mono that completes empty.
        return mono -> mono
                .doOnSuccess(value -> success(sample, timer))
                .doOnError(t -> error(sample, timer, t))
                .doFinally(signal -> stop(longTaskTimer));
    }

    private static void success(Timer.Sample sample, Timer.Builder timer) {
        sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry));
    }

    private static void error(Timer.Sample sample, Timer.Builder timer, Throwable t) {
        sample.stop(MetricsHelper.errorTags(timer, t).register(Metrics.globalRegistry));
    }

    private static void stop(LongTaskTimer.@Nullable Sample longTaskTimer) {
        if (longTaskTimer != null) {
            longTaskTimer.stop();
        }
    }
}
