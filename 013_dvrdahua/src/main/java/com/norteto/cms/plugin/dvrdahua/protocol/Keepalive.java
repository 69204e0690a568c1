package com.norteto.cms.plugin.dvrdahua.protocol;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

/** Keepalive on the connection socket: one exchange while connecting, then one message per period. */
public class Keepalive {

    private static final Logger log = LoggerFactory.getLogger(Keepalive.class);

    private final ScheduledExecutorService exec;
    private final int period;
    private final ConnectionListener listener;

    public Keepalive(ScheduledExecutorService exec, int period, ConnectionListener listener) {
        this.exec = exec;
        this.period = period;
        this.listener = listener;
    }

    /** Sends one keepalive and waits for its answer. */
    public void synchKeepAlive1(DahuaChannel channel) throws IOException {
        channel.writeMessage(ByteBuffer.wrap(KA1_MSG.clone()));
        channel.readMessage(SYNC_IO_TIMEOUT);
    }

    /** The answers are read by the connection socket's poller. */
    public void scheduleKeepAlive1(final DahuaChannel channel) throws IOException {
        exec.scheduleWithFixedDelay(() -> {
            try {
                channel.writeMessage(ByteBuffer.wrap(KA1_MSG.clone()));
            } catch (IOException e) {
                log.info("Keepalive failed: {}", e.getClass());
                listener.connectionLost();
                throw new IllegalStateException(e); // ends the schedule
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }
}
