/*
 * Shares one underlying VideoStream among many consumers. newVideoStreamProvider hands out one
 * Provider per consumer, and while a Provider is started its settings sit in the shared
 * allSettings map. The delegate is asked for the largest width and the largest height, and for
 * high quality if any entry wants it. It is started when the first Provider starts and stopped
 * when the last one stops. Each Provider's Forwarder relays delegate events to that Provider's
 * callback. The factory and Provider methods assert they run on the StreamEventsExecutor thread,
 * and the plain HashMap relies on that single-thread rule.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.StreamEventsExecutor;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VideoStreamOptimizer implements VideoStreamFactory {
    private final VideoStream delegate;
    /**
     * Holds the settings of each started Provider, keyed by the Provider instance; Provider
     * overrides neither equals nor hashCode, so keys compare by identity.
     */
    private final Map<Provider, VideoStreamSettings> allSettings;

    public VideoStreamOptimizer(VideoStream delegate) {
        this.delegate = delegate;
        allSettings = new HashMap<Provider, VideoStreamSettings>();
    }

    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        assert StreamEventsExecutor.getExecutor().isExecutorThread();
        return new Provider();
    }

    private void updateDelegateSettings() {
        assert StreamEventsExecutor.getExecutor().isExecutorThread();
        // An empty map means no Provider is started, and the delegate then keeps the resolution it
        // was last given.
        if (!allSettings.isEmpty()) {
            // Each dimension is maximised on its own, so 1920x480 and 640x1080 combine to
            // 1920x1080, a size that no single consumer asked for.
            int maxWidth = 0;
            int maxHeight = 0;
            boolean highQuality = false;
            for (VideoStreamSettings settings : allSettings.values()) {
                if (settings.getWidth() > maxWidth)
                    maxWidth = settings.getWidth();
                if (settings.getHeight() > maxHeight)
                    maxHeight = settings.getHeight();
                if (settings.isHighQuality())
                    highQuality = true;
            }
            delegate.setPreferredResolution(maxWidth, maxHeight, highQuality);
        }
    }

    private class Provider implements VideoStreamProvider2 {
        private Forwarder forwarder;

        public void initialize(VideoStreamCallback2 callback) {
            assert StreamEventsExecutor.getExecutor().isExecutorThread();
            forwarder = new Forwarder(callback);
        }

        public void start(VideoStreamSettings settings) {
            assert StreamEventsExecutor.getExecutor().isExecutorThread();
            // A Provider must be stopped before it is started again, or the put below would
            // quietly replace its entry.
            assert !allSettings.containsKey(this);
            allSettings.put(this, settings);
            updateDelegateSettings();
            // A size of 1 after the put means this is the only started Provider, so the shared
            // delegate goes from stopped to running, already tuned by the call above.
            if (allSettings.size() == 1) {
                delegate.start();
            }
            delegate.addVideoStreamListener(forwarder);
        }

        public void stop() {
            assert StreamEventsExecutor.getExecutor().isExecutorThread();
            assert allSettings.containsKey(this);
            allSettings.remove(this);
            updateDelegateSettings();
            // Only the last Provider to stop stops the delegate; the others keep it running at the
            // recomputed resolution.
            if (allSettings.isEmpty()) {
                delegate.stop();
            }
            delegate.removeVideoStreamListener(forwarder);
        }

        public boolean hasToBeRestarted(VideoStreamSettings settings) {
            assert StreamEventsExecutor.getExecutor().isExecutorThread();
            assert allSettings.containsKey(this);
            // The new settings replace the old ones in place and the delegate is retuned, which is
            // why false (no restart needed) is returned.
            allSettings.put(this, settings);
            updateDelegateSettings();
            return false;
        }
    }

    /**
     * Is registered with the delegate only between its Provider's start and stop, so a consumer
     * gets events only while it is started.
     */
    private class Forwarder extends VideoStreamAdapter {
        private final VideoStreamProvider2.VideoStreamCallback2 callback;

        private Forwarder(VideoStreamProvider2.VideoStreamCallback2 callback) {
            this.callback = callback;
        }

        @Override
        public void dataReceived(ByteBuffer data, String format, Date timestamp) {
            callback.dataReceived(data, format, timestamp);
        }

        @Override
        public void videolossReceived(Date timestamp) {
            callback.videolossReceived(timestamp);
        }

        @Override
        public void encryptedVideoReceived(ByteBuffer data, String format, Date timestamp) {
            callback.encryptedVideoReceived(data, format, timestamp);
        }

        @Override
        public void endOfStream() {
            callback.endOfStream();
        }

        @Override
        public void streamRestart() {
            callback.streamRestart();
        }
    }
}
