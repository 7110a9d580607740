/*
 * Creates a StringBuilder that starts with the given text.
 */
package app.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
