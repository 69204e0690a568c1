/*
 * A lookup that holds at most one selected event table entry, so listeners on it can follow the
 * table selection; getDefault hands out a shared instance.
 */
package com.norteto.cms.ui.event.table;

import java.util.Collections;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public final class EventSelectionLookup extends AbstractLookup {
	private final InstanceContent content;
	private static EventSelectionLookup def;

	public EventSelectionLookup() {
		this(new InstanceContent());
	}

	private EventSelectionLookup(InstanceContent content) {
		super(content);
		this.content = content;
	}

	/**
	 * Null clears the content and leaves the lookup empty.
	 */
	public void set(EventTableEntry e) {
		if (e != null)
			content.set(Collections.singletonList(e), null);
		else
			content.set(Collections.<EventTableEntry> emptyList(), null);
	}

	public static synchronized EventSelectionLookup getDefault() {
		if (def == null)
			def = new EventSelectionLookup();
		return def;
	}
}
