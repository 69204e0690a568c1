/*
 * Picks the detail-panel factory for an event type. Factories from the default Lookup are indexed
 * by each type they declare, with later ones overriding earlier ones. Any unclaimed type falls
 * back to the basic factory.
 */
package com.norteto.cms.ui.event.spi;

import com.norteto.cms.ui.event.BasicEventDisplayerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.openide.util.Lookup;

public final class EventDisplayerFactoryProvider {
	private static final Map<String, EventDisplayerFactory> dispMap = new HashMap<String, EventDisplayerFactory>();
	private static EventDisplayerFactoryProvider instance;
	private final EventDisplayerFactory basicFactory = new BasicEventDisplayerFactory();

	public static EventDisplayerFactoryProvider getInstance() {
		if (instance == null)
			instance = new EventDisplayerFactoryProvider();
		return instance;
	}

	/**
	 * The map is filled only here, and the private constructor runs only through the first
	 * getInstance call.
	 */
	private EventDisplayerFactoryProvider() {
		Collection<? extends EventDisplayerFactory> col = Lookup.getDefault().lookupAll(EventDisplayerFactory.class);
		for (EventDisplayerFactory edf : col) {
			for (String evType : edf.getEventTypes())
				dispMap.put(evType, edf);
		}
	}

	public EventDisplayerFactory getEventDisplayerFactory(String eventType) {
		EventDisplayerFactory edf = dispMap.get(eventType);
		if (edf == null)
			edf = basicFactory;
		return edf;
	}
}
