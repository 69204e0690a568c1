package com.norteto.util.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptibleChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Timeouts and full reads for blocking NIO channels. */
public final class NioUtils {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nio-timeouts");
        t.setDaemon(true);
        return t;
    });

    private NioUtils() {
    }

    /** Closes {@code ch} after {@code ms} unless cancelled, so a blocked connect, read or write throws. */
    public static Future<?> scheduleTimeout(final InterruptibleChannel ch, long ms) {
        return TIMER.schedule(() -> {
            try {
                ch.close();
            } catch (IOException e) {
                // already closed
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    public static void cancelTimeout(Future<?> f) {
        if (f != null) {
            f.cancel(false);
        }
    }

    /** Fills {@code bb}; end of stream first gives EOFException. */
    public static void readFully(ReadableByteChannel ch, ByteBuffer bb) throws IOException {
        while (bb.hasRemaining()) {
            if (ch.read(bb) < 0) {
                throw new EOFException();
            }
        }
    }
}
