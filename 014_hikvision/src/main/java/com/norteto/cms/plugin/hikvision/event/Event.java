/*
 * Immutable value holding one device event: the CMS channel ID, the mapped EventType, an optional
 * start or stop phase, the event time and extra string data. Type-related queries are delegated to
 * EventType.
 */
package com.norteto.cms.plugin.hikvision.event;

import com.norteto.cms.device.spi.SourceType;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

public class Event {

  private final String id;
  private final EventType eventType;
  /**
   * The Optional is empty for events that have no start or stop phase, such as Alarm/alarmIn or
   * the Exception entries.
   */
  private final Optional<LogEventType.StartStop> startStop;
  private final Date timestamp;
  private final Map<String, String> media;

  public Event(String id, EventType eventCmsType, Optional<LogEventType.StartStop> startStop, Date timestamp, Map<String, String> media) {
    this.id = id;
    this.eventType = eventCmsType;
    this.startStop = startStop;
    this.timestamp = timestamp;
    this.media = media;
  }

  /**
   * Returns the CMS-side name, not the enum constant, so MOTION and VMD both read "MOTION".
   */
  public String getEventType() {
    return eventType.getCmsName();
  }

  public Optional<LogEventType.StartStop> getStartStop() {
    return startStop;
  }

  public Map<String, String> getMedia() {
    return media;
  }

  public String getId() {
    return id;
  }

  /**
   * Null for the fault types in EventType, which carry no source type.
   */
  public SourceType getSourceType() {
    return eventType.getSourceType();
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public boolean hasEnd() {
    return eventType.hasEnd();
  }
}
