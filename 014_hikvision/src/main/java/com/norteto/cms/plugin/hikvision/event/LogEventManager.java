package com.norteto.cms.plugin.hikvision.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Deduplicates events by a subclass-defined unique id, keeping the most recent ids in memory.
 */
public abstract class LogEventManager {

  public enum EVENT_MANAGER_RESULT {
    EVENT_VALID,
    EVENT_NOT_VALID,
    EVENT_ALREADY_PROCESSED
  }

  private final ProcessedEventsList processedEventsList = new ProcessedEventsList();

  /**
   * The steps run in order: validate, build the id, check, record. getUniqueId is called again in
   * each step, so it must return the same id for the same data.
   */
  public final EVENT_MANAGER_RESULT addEvent(String... data) {
    if (!isDataValid(data)) {
      return EVENT_MANAGER_RESULT.EVENT_NOT_VALID;
    }
    if (!this.getUniqueId(data).isPresent()) {
      return EVENT_MANAGER_RESULT.EVENT_NOT_VALID;
    }
    if (isAlreadyProcessed(data)) {
      return EVENT_MANAGER_RESULT.EVENT_ALREADY_PROCESSED;
    } else {
      setProcessed(data);
      return EVENT_MANAGER_RESULT.EVENT_VALID;
    }
  }

  protected abstract Optional<String> getUniqueId(String... data);

  /**
   * Check if the data received as argument are suited to build the unique id
   *
   * @param data
   * @return true if the argument are valid, false otherwise.
   */
  protected abstract boolean isDataValid(String... data);

  /**
   * Check if the data has an array length >= minLength.
   * If the argument passed are null will return false.
   * 
   * @param minLength
   * @param data
   * @return true if data is not null and long enough, false otherwise.
   */
  protected boolean dataParamIsValid(int minLength, String... data){
    return (data != null && data.length >= minLength);
  }
  
  /**
   * Check if the unique id built from the data has already been processed
   *
   * @param data
   */
  
  private boolean isAlreadyProcessed(String... data) {
    return getUniqueId(data).map(uniqueId -> processedEventsList.contains(uniqueId)).orElse(Boolean.FALSE);
  }

  private void setProcessed(String... data) {
    getUniqueId(data).ifPresent(uniqueId -> processedEventsList.add(uniqueId));
  }
  

  /**
   * A bounded FIFO of at most 1000 ids. When full, the oldest is evicted, so an event repeated
   * after 1000 newer ones is accepted again. contains() is a linear scan.
   */
  private class ProcessedEventsList {

    private static final int MAXIMUM_CAPACITY = 1000;
    private final List<String> arrayList = new ArrayList<String>();

    public ProcessedEventsList() {
    }

    public synchronized void add(String uniqueId) {
      if (arrayList.size() >= MAXIMUM_CAPACITY) {
        arrayList.remove(0);
      }
      arrayList.add(uniqueId);
    }

    public synchronized boolean contains(String uniqueId) {
      return arrayList.contains(uniqueId);
    }

  }

}
