/*
 * Adapts an EventStorageProvider to the API. query hands the provider a Callback, which turns each
 * raw record into a NotifierEvent and passes it to the caller's EventStorageHandler; the
 * search-related methods simply delegate. Events tied to a channel or sensor get their source
 * resolved from the owning device or panel by type and index, while device-level events use the
 * device or panel itself. Interrupting the querying thread stops the query.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.EventStorageProvider;
import com.norteto.cms.device.spi.SourceType;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventStorage {

    private static final Logger log = LoggerFactory.getLogger(EventStorage.class);

    private final EventStorageProvider provider;
    private final DeviceOrPanel deviceOrPanel;

    /**
     * The second argument becomes the device or panel against which event sources are resolved.
     */
    EventStorage(EventStorageProvider provider, DeviceOrPanel channelOrSensorProvider) {
        this.provider = provider;
        this.deviceOrPanel = channelOrSensorProvider;
    }

    public void query(Map<String,String> map, EventStorageHandler handler)
            throws IOException, QueryInterruptedException {
        // A QueryInterruptedException thrown from fireEvent inside the provider's callback
        // propagates out of this call unless the provider catches it.
        provider.query(map, new Callback(handler));
    }

    public Collection<String> searchableChannels() {
        return provider.searchableChannels();
    }

    public Collection<String> searchableEventTypes() {
        return provider.searchableEventTypes();
    }

    public Set<EventStorageProvider.SearchCapability> searchCapabilities() {
        return provider.searchCapabilities();
    }

    // builds a sample event whose source supports no operation
    public static NotifierEvent getEventExample(String example) {
        NotifierEventSource fakeSource = new NotifierEventSource() {
            @Override public Device getParent() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override public int getNumber() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override public Channel getRelatedChannel() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override public void setRelatedChannel(Channel c) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override public String getId() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override public String getName() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        // The event carries the epoch as its time, the given text as its name, and null details.
        return new NotifierEvent(fakeSource, new Date(0), example, null);
    }

    /**
     * This is unchecked, so it can pass through the callback's fire methods, which declare no
     * checked exceptions.
     */
    public static class QueryInterruptedException extends RuntimeException {

    }

    private class Callback implements EventStorageProvider.EventStorageCallback {

        private final EventStorageHandler handler;

        Callback(EventStorageHandler handler) {
            this.handler = handler;
        }

        @Override public void fire(SourceType sourceType, int index, Date time, String name, Map<String, String> details) {
            try {
                NotifierEventSource nes = sourceType.getSource(deviceOrPanel, index);
                NotifierEvent event = new NotifierEvent(nes, time, name, details);
                fireEvent(event);
            } catch (IndexOutOfBoundsException ex) {
                log.warn("no such channel or sensor", ex);
            }
        }

        @Override public void fire(Date time, String name, Map<String, String> details) {
            if (deviceOrPanel instanceof NotifierEventSource) {
                NotifierEventSource s = (NotifierEventSource)deviceOrPanel;
                NotifierEvent event = new NotifierEvent(s, time, name, details);
                fireEvent(event);
            } else
                log.warn("{} is not a NotifierEventSource", deviceOrPanel);
        }

        private void fireEvent(NotifierEvent event) {
            // an interrupted querying thread stops the query with a RuntimeException
            if (Thread.currentThread().isInterrupted())
                throw new QueryInterruptedException();
            handler.handle(event);
        }

    }

}
