/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package text;

public final class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
