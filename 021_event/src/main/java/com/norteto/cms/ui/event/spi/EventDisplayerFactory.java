/*
 * Creates detail panels for the event types it declares supporting.
 */
package com.norteto.cms.ui.event.spi;

import java.util.Set;

public interface EventDisplayerFactory {
	Set<String> getEventTypes();

	EventDisplayer createEventDisplayer(String eventType);
}
