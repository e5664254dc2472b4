// Stand-in for the maker's ListUtils (org.openrewrite.internal), written from its callers.
package org.openrewrite.internal;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list holding the elements of {@code ls} (none when null) followed by {@code t}; the
     * argument list is not modified.
     */
    public static <T> List<T> concat(@Nullable List<T> ls, T t) {
        List<T> result = new ArrayList<>(ls == null ? 1 : ls.size() + 1);
        if (ls != null) {
            result.addAll(ls);
        }
        result.add(t);
        return result;
    }
}
