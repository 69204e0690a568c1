/*
 * Holds the single live events table and the listener that fills it from device notifiers. Each
 * notification becomes a table entry, which is capped at MAX_EVENTS by dropping the oldest and
 * queued for the CSV log. The entry is then pushed on the Swing event thread to the live detail
 * window, if that window is open.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.device.api.NotifierEvent;
import com.norteto.cms.device.api.NotifierListener;
import com.norteto.cms.ui.event.table.EventTableEntry;
import com.norteto.cms.ui.event.table.EventTablePanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LiveEventsPanel extends JPanel {
	
	static final int MAX_EVENTS = 400;
	private static LiveEventsPanel instance;	
	
	private final NotifierListener listenerNotifier;
	
	private final EventTablePanel tablePanel = new EventTablePanel(true);
	private final LiveEventsLogger eventsLog = LiveEventsLogger.getLogger();
	
	private LiveEventsPanel() {
		// Writes the CSV header once, when the singleton panel is first built.
		eventsLog.printHeader(tablePanel.getTable());
		setLayout(new BorderLayout());
		add(tablePanel, BorderLayout.CENTER);
		listenerNotifier = new EventTableNotifierListener();
	}
	
	public synchronized static LiveEventsPanel getInstance() {
		if (instance == null) {
			instance = new LiveEventsPanel();
		}
		return instance;
	}
	
	public NotifierListener getListenerNotifier() {
		return listenerNotifier;
	}
	
	public EventTablePanel getTablePanel() {
		return tablePanel;
	}
		
	public class EventTableNotifierListener implements NotifierListener {
		public void notificationReceived(NotifierEvent event) {
			final List<EventTableEntry> events = tablePanel.getEvents();
			// At the limit the oldest entry, at index 0, is dropped first, so a full list of 400
			// still holds 400 after the add.
			if (events.size() >= MAX_EVENTS) {
				events.remove(0);
			}
			final EventTableEntry entry = new EventTableEntry(event); 
			events.add(entry);
			eventsLog.write(entry);
			// The detail window is a Swing component, so updating it is deferred to the event
			// dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					LiveEventDetailTopComponent detail = LiveEventDetailTopComponent.findInstance();
					if (detail.isOpened()) {
						detail.setEvent(entry);
					}
				}
			});
		}
	}
}
