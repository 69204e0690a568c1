/*
 * Dockable window that shows the shared live events panel, so it displays the same table the
 * device listener fills. When the window system stores its layout, writeReplace captures the raw
 * events behind the table along with the table's properties. On restore, ResolvableHelper loads
 * them back into that shared table and returns the singleton window.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.device.api.NotifierEvent;
import com.norteto.cms.ui.event.table.EventTableEntry;
import com.norteto.cms.ui.event.table.EventTablePanel;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

@TopComponent.Description(persistenceType = TopComponent.PERSISTENCE_ALWAYS,
						  preferredID = "LiveEventsTopComponent")
public final class LiveEventsTopComponent extends TopComponent {
	
	private static final long serialVersionUID = 1L;
	private final EventTablePanel tablePanel;
	private static LiveEventsTopComponent instance;

	public synchronized static LiveEventsTopComponent getDefault() {
		if (instance == null) {
			instance = new LiveEventsTopComponent();
		}
		return instance;
	}
	
	/**
	 * Every instance embeds the same shared panel and table, however it is created.
	 */
	public LiveEventsTopComponent() {		
		initComponents();		
		LiveEventsPanel panel = LiveEventsPanel.getInstance();
		tablePanel = panel.getTablePanel();		
		add(panel, BorderLayout.CENTER);
	}
	
	private void initComponents() {

		setToolTipText(NbBundle.getMessage(LiveEventsTopComponent.class, "HINT_LiveEventsTopComponent"));
		setName(NbBundle.getMessage(LiveEventsTopComponent.class, "CTL_LiveEventsTopComponent"));
		setLayout(new BorderLayout());
	}
	
	public Object writeReplace() {
		List<EventTableEntry> entryList = tablePanel.getEvents();
		NotifierEvent[] events = new NotifierEvent[entryList.size()];
		// Only each entry's underlying NotifierEvent is stored; entries are rebuilt from these
		// events on restore.
		for (int i = 0; i < events.length; i++) {
			events[i] = entryList.get(i).getEvent();
		}
		Properties props = new Properties();
		tablePanel.writeProperties(props);
		return new ResolvableHelper(events, props);
	}	
	
	final static class ResolvableHelper implements Serializable {

		private static final long serialVersionUID = 1L;

		private final NotifierEvent[] events;
		private final Properties properties;
		
		ResolvableHelper(NotifierEvent[] events, Properties properties) {
			this.events = events;
			this.properties = properties;
		}
		
		@SuppressWarnings("unchecked")
		public Object readResolve() {			
			// The target is the shared panel's table, not a new one. Its properties are applied
			// before any events are added.
			EventTablePanel tableEvts = LiveEventsPanel.getInstance().getTablePanel();
			tableEvts.readProperties(properties);
			if (events != null) {
				final List<EventTableEntry> entries = tableEvts.getEvents();
				if (entries.size() >= LiveEventsPanel.MAX_EVENTS) {
					entries.remove(0);
				}
				for (NotifierEvent evt : events) {
					// Events whose source is null are skipped and not restored.
					if (evt.getSource() != null) {
						entries.add(new EventTableEntry(evt));
					}
				}
			}
			// Returns the singleton so that the restored window and getDefault refer to the same
			// object.
			return LiveEventsTopComponent.getDefault();
		}
	}
}
