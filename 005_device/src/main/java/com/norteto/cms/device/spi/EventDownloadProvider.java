/*
 * Declares an event download: a file extension, a count with a limit for a parameter map, and an
 * input stream with its length. Count is an immutable count/limit pair with a text form such as
 * "0/100". InputStreamAndLength pairs a non-null stream with a length.
 */
package com.norteto.cms.device.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface EventDownloadProvider {
    String getFileExtension() throws IOException;
    Count getCount(Map<String,String> parameters) throws IOException;
    InputStreamAndLength getInputStream(Map<String,String> parameters) throws IOException;

    public static final class Count {
        public final int count;
        public final int limit;

        public Count(int count, int limit) {
            this.count = count;
            this.limit = limit;
        }

        /**
         * @param str "0/100" for example
         * @exception IllegalArgumentException the string do not describe a Count.
         */
        public Count(String str) {
            // Splits only at the first slash, so "3/10" gives count 3 and limit 10, while "3/10/5"
            // leaves "10/5" for the limit, which fails to parse. A missing slash, a non-number or
            // a null string also raises a RuntimeException that is caught below.
            try {
                String[] parts = str.split("/", 2);
                this.count = Integer.parseInt(parts[0]);
                this.limit = Integer.parseInt(parts[1]);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(String.format("invalid Count string '%s'", str));
            }
        }

        @Override
        public String toString() {
            // Writes the same count/limit form that the String constructor parses, so the output
            // reads back to equal fields.
            return String.format("%d/%d", count, limit);
        }
    }

    public static final class InputStreamAndLength {
        public final InputStream inputStream;
        public final long length;

        public InputStreamAndLength(InputStream inputStream, long length) {
            // Only the stream is checked; the length is stored as given.
            if (inputStream == null)
                throw new NullPointerException();
            this.inputStream = inputStream;
            this.length = length;
        }
    }
}
