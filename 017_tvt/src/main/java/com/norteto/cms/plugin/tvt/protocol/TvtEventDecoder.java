/*
 * Base class for upstream handlers that decode device events and pass each one to every registered
 * listener. A listener receives the source either as a numeric id or as a name. Registration and
 * dispatch synchronize on the handler instance, so they never run at the same time.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.spi.SourceType;

import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Abstract parent for event decoders
 */
public abstract class TvtEventDecoder extends SimpleChannelUpstreamHandler {

    public interface TVTEventListener {

        public void fire(SourceType type, int sourceId, String content);

        public void fire(SourceType type, String sourceName, String content);
    }

    /**
     * Because this is a HashSet, adding the same listener twice keeps only one entry, and the
     * order in which listeners are notified is unspecified.
     */
    private final Set<TVTEventListener> listeners = new HashSet<TVTEventListener>();

    public synchronized void addListener(TVTEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(TVTEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run while the lock is held. A listener that blocks also stalls registration and
     * all other dispatches on this handler.
     */
    protected synchronized void sendEvent(SourceType type, int sourceId, String content) {
        for (TVTEventListener l : listeners) {
            l.fire(type, sourceId, content);
        }
    }

    protected synchronized void sendEvent(SourceType type, String sourceName, String content) {
        for (TVTEventListener l : listeners) {
            l.fire(type, sourceName, content);
        }
    }

    public static enum EventType {
        MOTION, VIDEOLOSS, INPUT
    }

    /**
     * Pairs an event's undecoded buffer with its kind, so a subclass can parse it later.
     */
    static public class TvtEvent {

        private final ChannelBuffer buf;
        private final EventType eventType;

        public TvtEvent(ChannelBuffer buf, EventType eventType) {
            this.buf = buf;
            this.eventType = eventType;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }

        public EventType getEventType() {
            return eventType;
        }
    }
}
