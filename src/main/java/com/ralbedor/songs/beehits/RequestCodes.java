/*
 * Counts up from 1 in a static counter; synchronized stops two threads from getting the same code.
 */
package com.ralbedor.songs.beehits;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public final class RequestCodes {

    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
