/*
 * Wraps one live channel as a video stream that starts and stops asynchronously. Both start and
 * stop only queue work on the socket manager's executor, which adds or removes the live stream
 * there; IOExceptions are logged and not passed back to the caller.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DahuaVideoStreamProvider implements VideoStreamProvider2 {

    private static final Logger log = LoggerFactory.getLogger(DahuaVideoStreamProvider.class);

    private final DahuaSocketManager dsm;
    private final int number;
    private final ConnectionListener connectionListener;
    private VideoStreamSettings settings;
    private VideoStreamCallback2 callback;

    public DahuaVideoStreamProvider(DahuaSocketManager dsm, String number, ConnectionListener connectionListener) {
        this.dsm = dsm;
        // The channel number arrives as a string and must parse as an int, or the constructor
        // throws.
        this.number = Integer.parseInt(number);
        this.connectionListener = connectionListener;
    }

    @Override
    public void initialize(VideoStreamCallback2 videoStreamCallback) {
        this.callback = videoStreamCallback;
    }

    @Override
    public void start(final VideoStreamSettings settings) {
        // Kept so that hasToBeRestarted can compare quality later.
        this.settings = settings;
        dsm.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dsm.getLiveStreams().addStream(number, settings.isHighQuality(), callback, connectionListener);
                } catch (IOException ex){
                    log.info("Error starting live video on channel {}: {}", number, ex);
                }
            }
        });
    }

    @Override
    public void stop() {
        dsm.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dsm.getLiveStreams().removeStream(number, callback);
                } catch (IOException ex){
                    log.info("Error stopping live video on channel {}: {}", number, ex);
                }
            }
        });
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings settings) {
        // Only a change in quality calls for a restart; start must have run first, because
        // settings is null before it.
        return this.settings.isHighQuality() != settings.isHighQuality();
    }
}
