/*
 * Static helpers that read and write fixed-width UTF-8 string fields padded with a filler byte.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.google.common.base.Charsets;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;

public class TvtProtocolUtils {

    public static void writeStringPadded(ChannelBuffer buf, String str, byte pad, int len) {

        byte[] bytes = str.getBytes(Charsets.UTF_8);
        // The limit applies to encoded bytes, not characters, so multibyte characters use up more
        // of it.
        if (bytes.length > len) {
            throw new IllegalArgumentException(String.format("String too long: max len is %d, but received %s", len, str));
        }

        buf.writeBytes(bytes);
        // Padding brings the output to exactly len bytes. For example, "ab" with len 8 writes 2
        // bytes and 6 pad bytes.
        byte[] arr = new byte[len - bytes.length];
        Arrays.fill(arr, pad);
        buf.writeBytes(arr);
    }

    public static String readStringPadded(ChannelBuffer buf, byte pad, int len) {
        // Only the first len bytes are searched. If there is no pad byte, the whole field is read
        // as text.
        int n = buf.bytesBefore(len, pad);
        int max = n != -1 ? n : len;

        String str = buf.toString(buf.readerIndex(), max, Charsets.UTF_8);
        // The reader always advances the full field width, however short the string is.
        buf.skipBytes(len);
        return str;
    }
}
