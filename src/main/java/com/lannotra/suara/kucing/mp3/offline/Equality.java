package com.lannotra.suara.kucing.mp3.offline;

/**
 * Null-safe equality used to compare playlist fields.
 */
public final class Equality {

    private Equality() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
