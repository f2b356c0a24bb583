/*
 * True only when every bit of flag is set; a zero flag always passes.
 */
package utils;

public final class FlagUtils {

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
