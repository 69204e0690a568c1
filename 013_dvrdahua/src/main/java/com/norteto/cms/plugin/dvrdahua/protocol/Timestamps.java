package com.norteto.cms.plugin.dvrdahua.protocol;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Device times: packed DHAV seconds and the event-search time, both in local time. */
public final class Timestamps {

    private Timestamps() {
    }

    /** sec | min<<6 | hour<<12 | day<<17 | month<<22 | (year-2000)<<26 */
    public static Date videoTimestamp(int t) {
        return new GregorianCalendar(2000 + (t >>> 26), ((t >> 22) & 0x0F) - 1, (t >> 17) & 0x1F,
                (t >> 12) & 0x1F, (t >> 6) & 0x3F, t & 0x3F).getTime();
    }

    /** One byte each, lowest first: year-2000, month, day, hour, minute, second. */
    public static long eventTimestamp(Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        int[] f = {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        long v = 0;
        for (int i = 0; i < f.length; i++) {
            v |= (long) (f[i] & 0xFF) << (8 * i);
        }
        return v;
    }
}
