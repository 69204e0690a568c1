/*
 * Turns device log events into notifier events. As the EventManager's CallbackNotifier, it
 * receives startEvent and endEvent and fires typed events with an _START or _END suffix. A
 * LogPoller, either supplied or built in initializePoller, does the polling. initializePoller must
 * run before SetMotionEventUploadOption, start or stop, because all three use the poller.
 * initialize must run before any event fires, because fire uses its callback.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.plugin.hikvision.api.HikvisionTime;
import com.norteto.cms.plugin.hikvision.event.Event;
import com.norteto.cms.plugin.hikvision.event.EventManager;
import com.norteto.cms.plugin.hikvision.event.LogEventFactory;
import com.norteto.cms.plugin.hikvision.event.LogPoller;
import com.norteto.cms.plugin.hikvision.http.HttpService;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionNotifierProvider implements NotifierProvider, EventManager.CallbackNotifier{

    private static final Logger log = LoggerFactory.getLogger(HikvisionNotifierProvider.class);

    private NotifierCallback callback;
    private final EventManager eventManager;
    private LogPoller logPoller;

    public HikvisionNotifierProvider(String address, int webPort,
                                     String username, String password,
                                     ConnectionListener connectionListener,
                                     HikvisionTime time,
                                     HttpService httpService) {
        eventManager = new EventManager(this);
    }

    //Set whether motion events should be uploaded
    public void SetMotionEventUploadOption(Map<String, Boolean> discoverMotionEventsUpload){
        logPoller.setMotionEventUploadOption(discoverMotionEventsUpload);
    }

    @Override
    public void initialize(NotifierCallback callback){
        this.callback = callback;
    }

    @Override
    public void start() {
        logPoller.start();
    }

    @Override
    public void stop() {
        logPoller.stop();
    }

    public void initializePoller(DeviceProvider.DeviceCallback callback, HttpService httpService, Optional<LogPoller> mockPoller) {
        // A present Optional installs the given poller. An empty one builds a LogPoller that feeds
        // this provider's single EventManager. Each call replaces the current poller.
        if (mockPoller.isPresent()) {
            logPoller = mockPoller.get();
        } else {
            logPoller = new LogPoller(callback, httpService, eventManager, new LogEventFactory());
        }
    }

    @Override
    public void startEvent(Event event) {
        // Example: an event whose type is X fires X_START at the event's timestamp.
        fire(event.getSourceType(), event.getId(), event.getTimestamp(), event.getEventType() + "_START", event.getMedia());
    }

    @Override
    public void endEvent(Event event) {
        // The end is stamped END_TIME_INTERVAL milliseconds after the event's timestamp, since
        // Date.getTime is in milliseconds. The assert is checked only when assertions are enabled.
        assert event.hasEnd();
        fire(event.getSourceType(), event.getId(), new Date(event.getTimestamp().getTime() + EventManager.END_TIME_INTERVAL),
                event.getEventType() + "_END", event.getMedia());
    }

    private void fire(SourceType source, String id, Date time, String type, Map<String, String> media) {
        // An event without a source type uses the fire overload that takes no source or id.
        if (source != null) {
            callback.fire(source, id, time, type, media);
        } else {
            callback.fire(time, type, media);
        }
    }
}
