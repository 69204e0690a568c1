/*
 * Wraps another Formatter and puts the record's time in brackets before each of its messages; for
 * example, millis 0 with a UTC default zone gives "[1970-01-01 00:00:00.000 Z] text".
 */
package com.norteto.cms.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Simply adds timestamps before log messages.
 */
class TimestampFormatter extends Formatter {

    private static final DateTimeFormatter TS_FORMATTER
                    = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS X");
    /**
     * Read once when the class loads, so a later change to the default time zone does not affect
     * the output.
     */
    private static final ZoneId ZONE_ID = ZoneId.systemDefault();

    private final Formatter formatter;

    TimestampFormatter(Formatter formatter) {
        this.formatter = Objects.requireNonNull(formatter);
    }
    
    @Override
    public String format(LogRecord record) {
        String message = formatter.format(record);
        // The extra 40 chars only size the buffer for the bracketed timestamp; longer output still
        // works.
        StringBuilder builder = new StringBuilder(message.length() + 40);
        ZonedDateTime time = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(record.getMillis()), ZONE_ID);
        builder.append('[')
                .append(TS_FORMATTER.format(time))
                .append("] ").append(message);
        return builder.toString();
    }
}
