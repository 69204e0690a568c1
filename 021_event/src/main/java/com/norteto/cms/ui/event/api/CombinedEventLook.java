/*
 * Merges every EventLook registered in the default Lookup into one lazily created singleton that
 * hands each call to the look registered for the event's type. Events whose type has no look get
 * white as their colour and the raw type string as their description.
 */
package com.norteto.cms.ui.event.api;

import com.norteto.cms.device.EventLook;
import com.norteto.cms.device.api.NotifierEvent;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openide.util.Lookup;

public class CombinedEventLook implements EventLook {
	private final Map<String, EventLook> lookMap = new HashMap<String, EventLook>();
	private static EventLook instance;

	public static synchronized EventLook getInstance() {
		if (instance == null)
			instance = new CombinedEventLook();
		return instance;
	}

	/**
	 * The registrations are scanned only once, here. When two looks claim the same type, the one
	 * iterated later overwrites the earlier one in the map.
	 */
	private CombinedEventLook() {
		Collection<? extends EventLook> looks = Lookup.getDefault().lookupAll(EventLook.class);
		for (EventLook look : looks) {
			for (String type : look.getEventTypes()) {
				lookMap.put(type, look);
			}
		}
	}

	@Override
	public Color getColor(NotifierEvent ev) {
		EventLook look = lookMap.get(ev.getType());
		return (look == null) ? Color.WHITE : look.getColor(ev);
	}

	@Override
	public Set<String> getEventTypes() {
		// This is the map's live key view, not a copy.
		return lookMap.keySet();
	}

	@Override
	public String getTypeDescription(NotifierEvent ev) {
		EventLook look = lookMap.get(ev.getType());
		return (look == null) ? ev.getType() : look.getTypeDescription(ev);
	}
}
