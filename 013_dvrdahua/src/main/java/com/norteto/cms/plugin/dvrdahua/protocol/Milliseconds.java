package com.norteto.cms.plugin.dvrdahua.protocol;

import java.util.Date;

/** Joins the DHAV second with its 16-bit millisecond counter into a millisecond time, per stream. */
public class Milliseconds {

    private long second = Long.MIN_VALUE;
    private int counterAtSecond;

    public Date getTimestamp(Date secondTs, int ms16) {
        if (secondTs.getTime() != second) {
            second = secondTs.getTime();
            counterAtSecond = ms16;
        }
        return new Date(second + Math.min(999, (ms16 - counterAtSecond) & 0xFFFF));
    }
}
