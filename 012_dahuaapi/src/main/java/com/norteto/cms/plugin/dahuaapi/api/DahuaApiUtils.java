package com.norteto.cms.plugin.dahuaapi.api;

import com.google.common.base.Splitter;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaApiUtils {
    private static final Logger log = LoggerFactory.getLogger(DahuaApiUtils.class);

    private final static Splitter EQUAL_SPLITTER = Splitter.on('=');

    /**
     * Gets a specific bit of an integer, starting with bit 0 on the right.
     *
     * @param b     the integer
     * @param pos   the bit position
     */
    public static int getBit(final int b, final int pos) {
        // For example, getBit(6, 1) is 1 and getBit(6, 0) is 0. Java uses only the low five bits
        // of pos, so pos 32 reads bit 0.
        return (b >> pos) & 1;
    }


    // Extracts an index between two square brackets.
    public static String parseIndex(final String t) {
        // Returns null when the string has no "[...]" pair.
        return StringUtils.substringBetween(t,"[", "]");
    }

    // Extracts an index between two square brackets. Increments the index by one afterwards.
    public static String parseIndexZeroBased(final String t) {
        try {
            // A missing or non-numeric index is logged and returns "".
            return String.valueOf(Integer.parseInt(StringUtils.substringBetween(t,"[", "]")) + 1);
        } catch (NumberFormatException e) {
            log.error("Error parsing integer value (response: \"" + t + "\"): " + e.getMessage());
            return "";
        }
    }

    // Extracts the value after the first equals sign (up to any further one).
    public static String parseResponse(final String t, boolean isKeyValue) {
        // A line without '=' is returned whole. The value is not trimmed.
        return isKeyValue && t.contains("=") ? EQUAL_SPLITTER.splitToList(t).get(1) : t;
    }

    public static String parseResponse (final String [] l, final int index, boolean isKeyValue) {
        // An index past the end yields "" instead of throwing.
        if (l.length <= index) {
            return "";
        }
        return parseResponse(l[index], isKeyValue);
    }

    public static String parseResponse (final String [] l, final String key) throws ParseException {
        for (String s: l) {
            // The key is matched case-insensitively after trimming the line's key part.
            if (s.split("=")[0].trim().toLowerCase().equals(key.toLowerCase())) {
                return parseResponse(s, true);
            }
        }
        throw new ParseException("key not found: " + key, 0);
    }

    public static String [] splitCsvResponse(final String response) {
        // Tries CRLF, then LF, then CR. A single piece as long as the whole input means no
        // separator was found, so "a\nb" falls through to the LF split.
        String[] lines = response.split("\r\n");
        if (lines.length == 1 && lines[0].length() == response.length()) {
            lines = response.split("\n");
        }
        if (lines.length == 1 && lines[0].length() == response.length()) {
            lines = response.split("\r");
        }
        return  lines;
    }
}
