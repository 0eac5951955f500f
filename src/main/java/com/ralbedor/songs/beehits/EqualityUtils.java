/*
 * Static-only helper that compares two possibly null references without throwing.
 */
package com.ralbedor.songs.beehits;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
