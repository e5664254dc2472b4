// Stand-in for the maker's StringUtils (org.openrewrite.internal), written from its callers.
package org.openrewrite.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readFully(InputStream inputStream) {
        try (InputStream is = inputStream) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isBlank(@Nullable String string) {
        return string == null || string.isBlank();
    }

    public static boolean isNullOrEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }
}
