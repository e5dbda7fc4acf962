package com.cydevia.lagusetiaband;

final class EqualsUtil {
    private EqualsUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
