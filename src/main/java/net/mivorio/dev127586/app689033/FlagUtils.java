/*
 * Tests whether bit 3 (value 8) is set in a flags integer.
 */
package net.mivorio.dev127586.app689033;

public final class FlagUtils {
    public static boolean isFlag8Set(int flags) { return (flags & 8) != 0; }
}
