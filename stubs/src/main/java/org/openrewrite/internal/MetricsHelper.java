// Stand-in for the maker's MetricsHelper (org.openrewrite.internal), written from its callers.
package org.openrewrite.internal;

import io.micrometer.core.instrument.Timer;

/**
 * Outcome tags for timers. Tags with the same key replace earlier ones on the builder.
 */
public final class MetricsHelper {

    private MetricsHelper() {
    }

    public static Timer.Builder successTags(Timer.Builder timer) {
        return timer.tag("outcome", "success");
    }

    public static Timer.Builder errorTags(Timer.Builder timer, Throwable t) {
        return timer.tags("outcome", "error", "exception", t.getClass().getSimpleName());
    }
}
