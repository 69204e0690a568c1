/*
 * Collects the CGI request paths sent to the device and the table that turns device event codes
 * into CMS event names. Events looks codes up by their upper-cased device name, so code matching
 * ignores case, while actions must be exactly Start or Stop. Callers should check isEventValid
 * before getSourceType or encodeEvent, because those fail on an unknown code. A CMS event name is
 * the mapped name, an underscore, and START or STOP.
 */
package com.norteto.cms.plugin.dahuaapi.api;

import com.norteto.cms.device.spi.SourceType;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class DahuaApiConsts {
    /**
     * Read once when the class loads; any bundle value other than "true" (ignoring case) gives
     * false.
     */
    public static final Boolean EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE = NbBundle.getMessage(DahuaApiConsts.class, "eventsUploadValueIfNotAvailable")
            .equalsIgnoreCase("true");
    
    /**
     * NEWLINE1 to NEWLINE3 cover the CRLF, LF and CR line-ending forms.
     */
    public static final String NEWLINE1 = "\r\n";
    public static final String NEWLINE2 = "\n";
    public static final String NEWLINE3 = "\r";
    public static final String EVENT_DESCRIPTION_SEPARATOR = ";";

    public static final String GET_GENERAL_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=General";
    public static final String GET_SYSTEM_INFO_PATH = "/cgi-bin/magicBox.cgi?action=getSystemInfo";
    public static final String GET_RTSP_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=RTSP";
    public static final String GET_DEVICE_TYPE = "/cgi-bin/magicBox.cgi?action=getDeviceType";
    public static final String GET_SOFTWARE_VERSION = "/cgi-bin/magicBox.cgi?action=getSoftwareVersion";
    public static final String GET_CHANNELS_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=ChannelTitle";
    public static final String GET_CHANNELS_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=VideoWidget";
    public static final String GET_PLAYBACK_RECORD_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=RecordMode";
    public static final String GET_INPUTS_NUMBER_PATH = "/cgi-bin/alarm.cgi?action=getInSlots";
    public static final String GET_INPUTS_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=Alarm";
    public static final String GET_INPUTS_STATUS_PATH = "/cgi-bin/alarm.cgi?action=getInState";
    public static final String GET_OUTPUTS_NUMBER_PATH = "/cgi-bin/alarm.cgi?action=getOutSlots";
    public static final String GET_OUTPUTS_INFO_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=AlarmOut";
    public static final String GET_OUTPUTS_STATUS_PATH = "/cgi-bin/alarm.cgi?action=getOutState";
    /**
     * [output-id] and [output-status] are tokens for the caller to replace; replacing [output-id]
     * with 2 gives AlarmOut[2].Mode=..., keeping the outer brackets as the index.
     */
    public static final String SET_OUT_STATUS_PATH = "/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[[output-id]].Mode=[output-status]";
    public static final String SET_OUT_NAME_PATH = "/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[[output-id]].Name=[output-name]";
    /**
     * Subscribes to 7 of the 12 codes in Events; the other codes are still accepted by
     * isEventValid if the device sends them.
     */
    public static final String GET_EVENTS_PATH = "/cgi-bin/eventManager.cgi?action=attach&codes=[AlarmOutput,VideoMotion,VideoLoss,VideoBlind,StorageNotExist,StorageFailure,StorageLowSpace]";
    public static final String GET_MOTION_EVENTS_UPLOAD_CONFIG = "/cgi-bin/configManager.cgi?action=getConfig&name=MotionDetect";

    /**
     * Each constant holds the device code, the CMS event name, the source type (null for the three
     * storage events) and whether a Stop action is accepted.
     */
    public enum Events {
        ALARMOUTPUT("AlarmOutput", "INPUT", SourceType.SENSOR, false),
        VIDEOMOTION("VideoMotion", "MOTION", SourceType.CHANNEL, false),
        VIDEOLOSS("VideoLoss", "VIDEOLOSS", SourceType.CHANNEL, true),
        VIDEOBLIND("VideoBlind", "TAMPER", SourceType.CHANNEL, true),
        /**
         * Several device codes share one CMS name: NetMonitorAbort is reported as VIDEOLOSS, and
         * both cross detections as LINE_DETECTION.
         */
        NETMONITORABORT("NetMonitorAbort", "VIDEOLOSS", SourceType.CHANNEL, true),
        LEFTDETECTION("LeftDetection", "ABANDONED_OBJECT", SourceType.CHANNEL, true),
        TAKENAWAYDETECTION("TakenAwayDetection", "MISSING_OBJECT", SourceType.CHANNEL, true),
        CROSSLINEDETECTION("CrossLineDetection", "LINE_DETECTION", SourceType.CHANNEL, false),
        CROSSREGIONDETECTION("CrossRegionDetection", "LINE_DETECTION", SourceType.CHANNEL, false),
        STORAGENOTEXIST("StorageNotExist", "FAULT", null, true),
        STORAGEFAILURE("StorageFailure", "FAULT", null, true),
        STORAGELOWSPACE("StorageLowSpace", "FAULT", null, true);

        /**
         * Filled by the static block below, keyed by upper-cased device code.
         */
        private static final Map<String, Events> EVENTS_MAP = new HashMap<>();

        /**
         * Action keys are matched case-sensitively, unlike event codes.
         */
        private static final Map<String, String> ACTIONS_ENCODING = new HashMap<String, String>() {{
            put("Start", "START");
            put("Stop", "STOP");
        }};

        static {
            for (Events e : Events.values()) {
                EVENTS_MAP.put(e.dhName.toUpperCase(), e);
            }
        }
        private final String dhName;
        private final String cmsName;
        private final SourceType sourceType;
        private final boolean hasEnd;

        private Events(String dhName, String cmsName, SourceType sourceType, boolean hasEnd) {
            this.dhName = dhName;
            this.cmsName = cmsName;
            this.sourceType = sourceType;
            this.hasEnd = hasEnd;
        }

        public static boolean isEventValid(String code, String action) {
            // Example: ("videomotion", "Stop") finds the code and knows the action, but
            // VIDEOMOTION has hasEnd false, so the result is false; ("VideoLoss", "Stop") returns
            // true. A null action fails containsKey and returns false, but a null code throws in
            // toUpperCase.
            return EVENTS_MAP.containsKey(encodeCode(code))
                    && ACTIONS_ENCODING.containsKey(action)
                    && (action.equals("Start") || (action.equals("Stop") && EVENTS_MAP.get(code.toUpperCase()).hasEnd));
        }

        private static String encodeCode(String code) {
            return code.toUpperCase();
        }

        private static String encodeAction(String action) {
            return ACTIONS_ENCODING.get(action);
        }

        public static SourceType getSourceType(String code) {
            // Returns null for the storage events; an unknown code throws a NullPointerException.
            return EVENTS_MAP.get(encodeCode(code)).sourceType;
        }

        public static String encodeEvent(String code, String action) {
            // Example: ("CrossRegionDetection", "Start") gives "LINE_DETECTION_START"; an action
            // other than Start or Stop maps to null and is appended as "null".
            return EVENTS_MAP.get(encodeCode(code)).cmsName + "_" + encodeAction(action);
        }
    }
}
