/*
 * Null-tolerant helpers for default values and equality.
 */
package com.brisalio.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static <T> T ifNotNullElse(T value, T otherwise) {
        return value != null ? value : otherwise;
    }

    public static boolean isEqual(Object a, Object b) {
        // Two nulls are equal; otherwise a's equals method decides.
        return a == null ? b == null : a.equals(b);
    }
}
