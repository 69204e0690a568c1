/*
 * Turns a device log entry (metaId, timestamp, channel) into an Event, or empty when the entry
 * should be ignored. Checks run in this order: map the type, drop unneeded Stops, parse the
 * timestamp, then check validity and duplicates through HikvisionLogEventManager. A rejected entry
 * is not recorded as processed, so it can be retried.
 */
package com.norteto.cms.plugin.hikvision.event;

import com.norteto.cms.plugin.hikvision.api.HikvisionApiConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create a new Event
 */
public class LogEventFactory {

    private static final Logger log = LoggerFactory.getLogger(LogPoller.class);

    private final LogEventType logEventType;
    /**
     * Keeps the processed-ID history across calls, so duplicates are caught only within the same
     * factory instance.
     */
    private final LogEventManager logEventManager = new HikvisionLogEventManager();
    private final SimpleDateFormat formatter;
    /**
     * Must be set through setMotionEventUploadOption before any MOTION event arrives, because
     * getEvent reads it without a null check.
     */
    private Map<String, Boolean> motionEventsUpload;


    public LogEventFactory() {
       logEventType =  new LogEventType();
       formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public void setMotionEventUploadOption(Map<String, Boolean> motionEventsUpload) {
        this.motionEventsUpload = motionEventsUpload;
    }

    public Optional<Event> getEvent(String metaId, String timeStamp, String channelIdCms) {
        // The lookup uses only the second and third parts of metaId; see
        // LogEventType.getEventTypeMetaId.
        Optional<EventType> hvEventType = logEventType.getEventType(metaId);
        if (!hvEventType.isPresent()) {
            // Event not mapped to a CMS event type
            return Optional.empty();
        }

        Optional<LogEventType.StartStop> startStop  = logEventType.getEventStartOrStop(metaId);
        if (!hvEventType.get().hasEnd() && startStop.isPresent() && startStop.get() == LogEventType.StartStop.Stop) {
            // We should manage only Start Event, because the event does not have any "end-time" (or End request).
            // So avoid the received "End" requests!
            return Optional.empty();
        }

        Date tsEvent;
        try {
            // The literal 'Z' in the pattern is matched as text, not read as a zone.
            tsEvent = formatter.parse(timeStamp);
        } catch (DateTimeException | ParseException e) {
            log.error("Wrong date format for event {}, TS: {}, channel {}: {}", metaId, timeStamp,  channelIdCms, e.getMessage());
            return Optional.empty();
        }

        // A repeat of the same metaId, timestamp and channel, while still among the last 1000
        // stored IDs, returns EVENT_ALREADY_PROCESSED and produces no Event.
        LogEventManager.EVENT_MANAGER_RESULT evtManagerResult = logEventManager.addEvent(metaId, timeStamp, channelIdCms);
        switch (evtManagerResult) {
            case EVENT_ALREADY_PROCESSED:
                break;
            case EVENT_VALID:
                Map<String, String> mapAdditionalData = new HashMap<String, String>();
                // Only MOTION gets the upload flag; VMD, which shares the CMS name, does not.
                if (hvEventType.get().equals(EventType.MOTION)) {
                    // A channel missing from the map uses the configured fallback, and the Boolean
                    // is stored as "true" or "false".
                    final String motionUploadEvent = String.valueOf(motionEventsUpload.getOrDefault(channelIdCms, HikvisionApiConfig.EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE));
                    mapAdditionalData.put("uploadEvent", motionUploadEvent);
                }
                // The Event's ID is the CMS channel ID, not the unique processing ID.
                return Optional.of(new Event(channelIdCms, hvEventType.get(), startStop, tsEvent, mapAdditionalData));
            case EVENT_NOT_VALID:
                log.error("Wrong format for event {}, TS: {}, channel {}", metaId, timeStamp, channelIdCms);
                break;
        }
        return Optional.empty();
    }
}
