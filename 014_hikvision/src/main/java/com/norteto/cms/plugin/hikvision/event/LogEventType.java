/*
 * Holds two lookup tables keyed by a two-part metaId such as "Alarm/motionStart". One table gives
 * the CMS EventType, the other gives the Start or Stop phase. Callers pass a longer metaId, and
 * getEventTypeMetaId cuts it down to the key. Both tables are static but rebuilt by every
 * constructor call, so all instances share the tables from the latest construction.
 */
package com.norteto.cms.plugin.hikvision.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Utility class to provide some kind of metadata for the event type.
 * We use this only to know if an event as a start and a stop, otherwise we get the event type triggered by the metaId 
 */
public class LogEventType {

    /**
     * Used both for splitting metaIds here and, quoted, in HikvisionLogEventManager.
     */
    public final static String METAID_SEPARATOR = "/";

    // this map contains the listed properties -> key as a combination of metaId keys
    // the key can be: Alarm/alarmIn
    private static Map<String, Optional<EventType>> eventTypeMap;
    /**
     * Like eventTypeMap, this map is static and is replaced each time the class is constructed.
     */
    private static Map<String, Optional<LogEventType.StartStop>> eventStartStopMap;

    public LogEventType() {
        eventTypeMap = new HashMap<>();
        eventStartStopMap = new HashMap<>();

        eventTypeMap.put("Alarm/alarmIn", Optional.of(EventType.IO));
        // An empty Optional marks a known metaId with no CMS type; getEventType returns the same
        // result as for an unknown key, and the factory ignores it.
        eventTypeMap.put("Alarm/alarmOut", Optional.empty());
        eventTypeMap.put("Alarm/motionStart", Optional.of(EventType.MOTION));
        eventTypeMap.put("Alarm/motionStop", Optional.of(EventType.MOTION));
        eventTypeMap.put("Alarm/hideStart", Optional.of(EventType.TAMPER_DETECTION));
        eventTypeMap.put("Alarm/hideStop", Optional.of(EventType.TAMPER_DETECTION));
        eventTypeMap.put("Alarm/vcaStart", Optional.empty());
        eventTypeMap.put("Alarm/vcaStop", Optional.empty());
        eventTypeMap.put("Alarm/lineDetectionStart", Optional.of(EventType.LINE_DETECTION));
        eventTypeMap.put("Alarm/lineDetectionStop", Optional.of(EventType.LINE_DETECTION));
        eventTypeMap.put("Alarm/fieldDetectionStart", Optional.of(EventType.INTRUSION_DETECTION));
        eventTypeMap.put("Alarm/fieldDetectionStop", Optional.of(EventType.INTRUSION_DETECTION));

        eventTypeMap.put("Exception/videoLost", Optional.of(EventType.VIDEOLOSS));
        eventTypeMap.put("Exception/videoException", Optional.of(EventType.VIDEOLOSS));
        eventTypeMap.put("Exception/videoFormatMismatch", Optional.of(EventType.RESOLUTION_MISMATCH));
        eventTypeMap.put("Exception/illlegealAccess", Optional.empty());
        eventTypeMap.put("Exception/hdError", Optional.of(EventType.DISK_ERROR));
        eventTypeMap.put("Exception/hdFull", Optional.of(EventType.DISK_FULL));
        eventTypeMap.put("Exception/netBroken", Optional.of(EventType.NICBROKEN));
        eventTypeMap.put("Exception/recordError", Optional.of(EventType.RECORDING_FAILURE));
        eventTypeMap.put("Exception/ipcDisconnect", Optional.of(EventType.VIDEOLOSS));
        eventTypeMap.put("Exception/ipcIpConfilict", Optional.of(EventType.VIDEOLOSS));
        eventTypeMap.put("Exception/ipConflict", Optional.of(EventType.NICBROKEN));
        eventTypeMap.put("Exception/poePowerException", Optional.empty());

        eventStartStopMap.put("Alarm/alarmIn", Optional.empty());
        eventStartStopMap.put("Alarm/alarmOut", Optional.empty());
        // Motion Stop entries are discarded by LogEventFactory because MOTION has hasEnd false.
        // Tamper and intrusion stops pass on to EventManager.endEvent.
        eventStartStopMap.put("Alarm/motionStart", Optional.of(StartStop.Start));
        eventStartStopMap.put("Alarm/motionStop", Optional.of(StartStop.Stop));
        eventStartStopMap.put("Alarm/hideStart", Optional.of(StartStop.Start));
        eventStartStopMap.put("Alarm/hideStop", Optional.of(StartStop.Stop));
        eventStartStopMap.put("Alarm/vcaStart", Optional.of(StartStop.Start));
        eventStartStopMap.put("Alarm/vcaStop", Optional.of(StartStop.Stop));
        eventStartStopMap.put("Alarm/lineDetectionStart", Optional.of(StartStop.Start));
        eventStartStopMap.put("Alarm/lineDetectionStop", Optional.of(StartStop.Stop));
        eventStartStopMap.put("Alarm/fieldDetectionStart", Optional.of(StartStop.Start));
        eventStartStopMap.put("Alarm/fieldDetectionStop", Optional.of(StartStop.Stop));

        // Exception entries have no phase, so none of them is filtered as a Stop and each is
        // routed as a start.
        eventStartStopMap.put("Exception/videoLost", Optional.empty());
        eventStartStopMap.put("Exception/videoException", Optional.empty());
        eventStartStopMap.put("Exception/videoFormatMismatch", Optional.empty());
        eventStartStopMap.put("Exception/illlegealAccess", Optional.empty());
        eventStartStopMap.put("Exception/hdError", Optional.empty());
        eventStartStopMap.put("Exception/hdFull", Optional.empty());
        eventStartStopMap.put("Exception/netBroken", Optional.empty());
        eventStartStopMap.put("Exception/recordError", Optional.empty());
        eventStartStopMap.put("Exception/ipcDisconnect", Optional.empty());
        eventStartStopMap.put("Exception/ipcIpConfilict", Optional.empty());
        eventStartStopMap.put("Exception/ipConflict", Optional.empty());
        eventStartStopMap.put("Exception/poePowerException", Optional.empty());
    }

    /**
     * Returns null until a LogEventType has been constructed.
     */
    public static Map<String, Optional<EventType>> getEventTypeMap() {
        return eventTypeMap;
    }

    public static Map<String, Optional<LogEventType.StartStop>> getEventStartStopMap() {
        return eventStartStopMap;
    }

    public enum StartStop {
        Start,
        Stop
    }

    public Optional<EventType> getEventType(String key) {
        // Unknown keys give an empty Optional rather than null.
        return eventTypeMap.getOrDefault(getEventTypeMetaId(key), Optional.empty());
    }

    public Optional<StartStop> getEventStartOrStop(String key) {
        return eventStartStopMap.getOrDefault(getEventTypeMetaId(key), Optional.empty());
    }

    /**
     * Normalize the EventType Meta id by dropping the first part and keeping the next two,
     * for example: from "x/Exception/videoLost" to "Exception/videoLost"
     *
     * @param key
     * @return the normalized metaID
     */
    public String getEventTypeMetaId(String key) {
        // Drops the first part and keeps at most the next two. For example, "a/Alarm/motionStop/b"
        // gives "Alarm/motionStop", and "Alarm" alone gives an empty string, which matches no
        // entry.
        return String.join(METAID_SEPARATOR, Stream.of(key.split(METAID_SEPARATOR)).skip(1).limit(2).toArray(String[]::new));
    }
}
