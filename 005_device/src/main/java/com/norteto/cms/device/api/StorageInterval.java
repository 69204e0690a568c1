/*
 * Stores an interval as two epoch-millisecond longs and hands out new Date objects on each call,
 * so callers cannot change the stored values.
 */
package com.norteto.cms.device.api;

import java.util.Date;

/**
 * A recorded time interval.
 */
public final class StorageInterval {

    private final long start;
    private final long end;

    private StorageInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static StorageInterval dates(Date start, Date end) {
        // A null date throws NullPointerException.
        return new StorageInterval(start.getTime(), end.getTime());
    }

    /** From epoch seconds. */
    public static StorageInterval seconds(int start, int end) {
        // Multiplying by 1000L makes the product a long, which avoids int overflow: 3,000,000
        // seconds gives 3,000,000,000 ms.
        return new StorageInterval(start * 1000L, end * 1000L);
    }

    public Date getStartDate() {
        return new Date(start);
    }

    public Date getEndDate() {
        return new Date(end);
    }

    @Override
    public String toString() {
        return getStartDate() + " - " + getEndDate();
    }
}
