/*
 * Decodes with android.util.Base64 DEFAULT flags; invalid input throws IllegalArgumentException.
 */
package com.brisalio.util;

/**
 * Standard Base64.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
