/*
 * Holds one static null-safe equality check, matching what java.util.Objects.equals does.
 */
package net.mivorio.dev127586.app689033;

public final class EqualsHelper {
    /**
     * Null-safe equality.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
