/*
 * Receives each event that an EventStorage query delivers, one call per event.
 */
package com.norteto.cms.device.api;

import java.util.EventListener;

public interface EventStorageHandler extends EventListener {

    public void handle(NotifierEvent event);

}
