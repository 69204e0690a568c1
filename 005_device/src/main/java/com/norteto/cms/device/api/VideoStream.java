/*
 * Runs one video stream at a time on a provider made by the factory and relays the provider's
 * events to registered listeners. start and stop are synchronized and guarded by started. The real
 * work, and any settings change from setPreferredResolution, is handed to the shared executor
 * through executeNow. Each start or restart creates a fresh Callback, and shutting the old one
 * drops any event it still delivers or has already queued. Provider callbacks queue StreamEvent
 * tasks with execute, and each task notifies every listener in turn.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.VideoStreamFactory;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.util.thread.EventQueueExecutorService;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Exceptions;

/** Class to configure, start and stop a video stream. */
public final class VideoStream {
    // -- Attributi --

    private final VideoStreamFactory factory;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs; each
     * loop iterates over the list as it was when the loop began.
     */
    private final List<VideoStreamListener> listeners;
    /**
     * Shared executor from StreamEventsExecutor; after construction impl, callback and settings
     * are only reassigned inside tasks handed to it.
     */
    private final EventQueueExecutorService executor;
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private boolean started;

    private Callback callback;
    /**
     * Holds the defaults until setPreferredResolution stores different values; every start and
     * restart passes the current value to the provider.
     */
    private VideoStreamSettings settings;
    /**
     * Null before the first start and after a stop; Reset relies on that null to know there is no
     * running stream to restart.
     */
    private VideoStreamProvider2 impl;

    // -- Costruttori --

    VideoStream(VideoStreamFactory factory) {
        this.factory = factory;
        this.listeners = new CopyOnWriteArrayList<>();
        this.executor = StreamEventsExecutor.getExecutor();
        this.started = false;
        this.settings = new VideoStreamSettings();
    }

    // -- Metodi pubblici --

    /**
     * Abilita il flusso di dati
     * @throws IllegalStateException se il flusso e' gia' stato avviato
     */
    public synchronized void start() {
        // A second start without a stop throws; started is set only after doStart returns, so if
        // doStart throws the flag stays false.
        if(!started) {
            doStart();
            started = true;
        } else {
            throw new IllegalStateException("Already started");
        }
    }

    private void doStart() {
        executor.executeNow(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException from one listener is printed and skipped, so the other
                // listeners are still told and the provider still starts.
                for(VideoStreamListener l: listeners) {
                    try {
                        l.streamStart();
                    } catch(RuntimeException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }

                // A new Callback for each provider, so the previous provider's callback, already
                // shut down, cannot reach listeners.
                callback = new Callback();
                impl = factory.newVideoStreamProvider();
                impl.initialize(callback);
                impl.start(settings);
            }
        });
    }

    /** Disabilita il flusso di dati */
    public synchronized void stop() {
        // Stopping a stream that is not started does nothing; after a stop, start may be called
        // again.
        if(started) {
            doStop();
            started = false;
        }
    }

    private void doStop() {
        executor.executeNow(new Runnable() {
            @Override
            public void run() {
                // The callback is shut down before the provider is stopped, so events the provider
                // emits while stopping, or already queued ones, are dropped; clearing impl then
                // keeps Reset from restarting a stopped stream.
                callback.shutdown();
                impl.stop();
                impl = null;

                for(VideoStreamListener l: listeners) {
                    try {
                        l.streamStop();
                    } catch(RuntimeException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
            }
        });
    }

    /**
     * Same teardown as doStop and same setup as doStart, but listeners get a single streamRestart
     * in between; VideoStreamListener's default for it calls streamStop then streamStart.
     */
    private void doRestart() {
        executor.executeNow(new Runnable() {
            @Override
            public void run() {
                callback.shutdown();
                impl.stop();
                impl = null;

                for(VideoStreamListener l: listeners) {
                    try {
                        l.streamRestart();
                    } catch(RuntimeException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }

                callback = new Callback();
                impl = factory.newVideoStreamProvider();
                impl.initialize(callback);
                impl.start(settings);
            }
        });
    }

    /** @param l il listener */
    public void addVideoStreamListener(VideoStreamListener l) {
        // Listeners equal to one already registered are skipped, so registering twice still gives
        // one notification per event.
        if(!listeners.contains(l)) listeners.add(l);
    }

    /** @param l il listener */
    public void removeVideoStreamListener(VideoStreamListener l) {
        listeners.remove(l);
    }

    /**
     * @param width il valore di preferenza della risoluzione in larghezza
     * (intero maggiore di zero)
     * @param height il valore di preferenza della risoluzione in altezza
     * (intero maggiore di zero)
     * @param keepAspectRatio il valore di preferenza di mantere le proporzioni
     * dell'immagine
     */
    public void setPreferredResolution(
            int width, int height, boolean keepAspectRatio)
    {
        // Works whether or not the stream is started: Reset stores the settings and restarts only
        // a running provider that asks for it.
        executor.executeNow(
                new Reset(
                new VideoStreamSettings(width, height, keepAspectRatio)));
    }

    private final class Callback implements VideoStreamProvider2.VideoStreamCallback2 {
        /**
         * Volatile because shutdown is called from executor tasks while the provider may call the
         * methods below from its own threads.
         */
        private volatile boolean isShutdown = false;

        @Override
        public void dataReceived(
                ByteBuffer buffer, String codec, Date timestamp)
        {
            // Checked when queuing so nothing new is queued after shutdown; StreamEvent.run checks
            // again for events queued before it.
            if(!isShutdown) {
                executor.execute(new DataReceived(buffer, timestamp, codec));
            }
        }

        @Override
        public void videolossReceived(Date timestamp) {
            if(!isShutdown) {
                executor.execute(new Videoloss(timestamp));
            }
        }

        @Override
        public void encryptedVideoReceived(
                ByteBuffer buffer, String codec, Date timestamp)
        {
            if(!isShutdown) {
                executor.execute(new Encrypted(buffer, timestamp, codec));
            }
        }

        @Override
        public void endOfStream() {
            if(!isShutdown) executor.execute(new EndOfStream());
        }

        @Override
        public void streamRestart() {
            if(!isShutdown) executor.execute(new StreamRestart());
        }

        public void shutdown() {
            this.isShutdown = true;
        }

        private abstract class StreamEvent implements Runnable {
            @Override
            public final void run() {
                // Second check: an event queued before shutdown but run after it is dropped for
                // every listener.
                if(!Callback.this.isShutdown) {
                    for(VideoStreamListener l: listeners) {
                        try {
                            fire(l);
                        } catch(RuntimeException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }
                }
            }

            protected abstract void fire(VideoStreamListener listener);
        }

        private final class StreamRestart extends StreamEvent {
            @Override
            protected void fire(VideoStreamListener listener) {
                listener.streamRestart();
            }
        }

        private final class Encrypted extends StreamEvent {
            private final ByteBuffer data;
            private final Date timestamp;
            private final String codec;

            Encrypted(ByteBuffer data, Date timestamp, String codec) {
                this.data = data;
                this.timestamp = timestamp;
                this.codec = codec;
            }

            @Override
            protected void fire(VideoStreamListener listener) {
                // Each listener gets its own duplicate, with its own position and limit over the
                // same bytes, so one listener reading it does not move the buffer for the next.
                listener.encryptedVideoReceived(
                        data.duplicate(), codec, timestamp);
            }
        }

        private final class DataReceived extends StreamEvent {
            private final ByteBuffer data;
            private final Date timestamp;
            private final String codec;

            DataReceived(ByteBuffer data, Date timestamp, String codec) {
                this.data = data;
                this.timestamp = timestamp;
                this.codec = codec;
            }

            @Override
            protected void fire(VideoStreamListener listener) {
                listener.dataReceived(data.duplicate(), codec, timestamp);
            }
        }

        private final class Videoloss extends StreamEvent {
            private final Date timestamp;

            Videoloss(Date timestamp) {
                this.timestamp = timestamp;
            }

            @Override
            protected void fire(VideoStreamListener listener) {
                listener.videolossReceived(timestamp);
            }
        }

        private final class EndOfStream extends StreamEvent {
            @Override
            protected void fire(VideoStreamListener listener) {
                listener.endOfStream();
            }
        }
    }

    private final class Reset implements Runnable {
        private final VideoStreamSettings newSettings;

        public Reset(VideoStreamSettings newSettings) {
            this.newSettings = newSettings;
        }

        @Override
        public void run() {
            // Equal settings change nothing. Different ones are always stored, so a stopped stream
            // uses them at its next start; a restart happens only when a provider exists and
            // hasToBeRestarted returns true for them.
            if(!settings.equals(newSettings)) {
                settings = this.newSettings;
                if(impl != null && impl.hasToBeRestarted(this.newSettings)) {
                    doRestart();
                }
            }
        }
    }
}
