/*
 * Routes incoming events to a callback, splitting them into starts and ends.
 */
package com.norteto.cms.plugin.hikvision.event;

public class EventManager {

  public final static Long END_TIME_INTERVAL = 6000L;

  private final CallbackNotifier notifier;

  public EventManager(CallbackNotifier notifier) {
    this.notifier = notifier;
  }

  public void addEvent(Event event) {
    // Only an explicit Stop phase goes to endEvent; Start and an empty phase both go to
    // startEvent.
    if (event.getStartStop().isPresent() && event.getStartStop().get().equals(LogEventType.StartStop.Stop)) {
      notifier.endEvent(event);
    } else {
      notifier.startEvent(event);
    }
  }

  public interface CallbackNotifier {

    void startEvent(Event event);

    void endEvent(Event event);

  }

}
