package com.tormevo.sanctuary.c8;

/**
 * Helper that measures time spans in whole days, as the license terms count them.
 */
public class Span {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Whole days from one time to another; a partial day counts as zero.
     */
    public int daysBetween(long from, long to) {
        return (int) ((to - from) / MILLIS_PER_DAY);
    }
}
