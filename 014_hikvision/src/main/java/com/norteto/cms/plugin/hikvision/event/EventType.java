/*
 * Maps device event names to CMS event names, source types, and whether the event later sends an
 * end. Several device names share one CMS name, for example four VIDEOLOSS entries and the FAULT
 * group. The static map makes name lookup case-insensitive.
 */
package com.norteto.cms.plugin.hikvision.event;

import com.norteto.cms.device.spi.SourceType;

import java.util.HashMap;
import java.util.Map;

public enum EventType {

  IO("IO", "INPUT", SourceType.SENSOR, false),
  MOTION("MOTION", "MOTION", SourceType.CHANNEL, false),
  VMD("VMD", "MOTION", SourceType.CHANNEL, false),
  SHELTERALARM("shelteralarm", "TAMPER", SourceType.CHANNEL, true),
  VIDEOLOSS("videoloss", "VIDEOLOSS", SourceType.CHANNEL, true),
  BAD_VIDEO("badvideo", "VIDEOLOSS", SourceType.CHANNEL, true),
  VIDEO_MISMATCH("videomismatch", "VIDEOLOSS", SourceType.CHANNEL, true),
  RESOLUTION_MISMATCH("resolutionmismatch", "VIDEOLOSS", SourceType.CHANNEL, true),
  /**
   * Fault events carry a null source type, which Event.getSourceType passes on unchanged.
   */
  RAID_FAILURE("raidfailure", "FAULT", null, true),
  RECORDING_FAILURE("recordingfailure", "FAULT", null, true),
  FAN_FAILURE("fanfailure", "FAULT", null, true),
  OVERHEAT("overheat", "FAULT", null, true),
  DISK_FULL("diskfull", "FAULT", null, true),
  DISK_ERROR("diskerror", "FAULT", null, true),
  NICBROKEN("nicbroken", "FAULT", null, true),
  TAMPER_DETECTION("tamperdetection", "TAMPER", SourceType.CHANNEL, true),
  LINE_DETECTION("linedetection", "LINE_DETECTION", SourceType.CHANNEL, false),
  INTRUSION_DETECTION("fielddetection", "INTRUSION_DETECTION", SourceType.CHANNEL, true);

  /**
   * Keys are upper-cased device names, so "VideoLoss" and "videoloss" both find VIDEOLOSS.
   */
  private final static Map<String, EventType> HV_NAMES = new HashMap<String, EventType>();

  static {
    for (EventType item : values()) {
      // A later constant with the same upper-cased name would overwrite an earlier one; the names
      // listed here are all distinct.
      HV_NAMES.put(item.hvName.toUpperCase(), item);
    }
  }

  private final String hvName;

  private final String cmsName;

  private final SourceType sourceType;

  /**
   * When false, LogEventFactory drops Stop messages for this type, so only its starts are
   * reported.
   */
  private final boolean hasEnd;

  private EventType(String hvName, String cmsName, SourceType sourceType, boolean hasEnd) {
    this.hvName = hvName;
    this.cmsName = cmsName;
    this.sourceType = sourceType;
    this.hasEnd = hasEnd;
  }

  public String getHvName() {
    return hvName;
  }

  String getCmsName() {
    return cmsName;
  }

  SourceType getSourceType() {
    return sourceType;
  }

  public boolean hasEnd() {
    return hasEnd;
  }

  /**
   * Returns null for an unknown name; a null name throws from toUpperCase.
   */
  public static EventType fromHvName(String name) {
    return HV_NAMES.get(name.toUpperCase());
  }

}
