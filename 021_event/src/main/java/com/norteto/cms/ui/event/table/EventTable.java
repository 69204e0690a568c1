/*
 * Swing table that lists event entries sorted newest first, with its model built from the
 * GlazedLists event list passed to setEventList. Each column reads a bean property of
 * EventTableEntry by name, and EventTableCellRenderer formats and colours the cells. Users holding
 * the details privilege can double-click a row to open the event detail window. Dragging a row can
 * hand its storage channel to a drop target, which then starts playback at the event's time.
 */
package com.norteto.cms.ui.event.table;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.cms.ui.event.EventDetailTopComponent;
import com.norteto.cms.ui.event.LiveEventsPanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;

public class EventTable extends JTable {
	/**
	 * Flavor under which a dragged event offers its related StorageChannel.
	 */
	static final DataFlavor STORAGECHANNEL_FLAVOR = new DataFlavor(StorageChannel.class, "StorageChannel");
	/**
	 * Property names pair with columnLabels by position; the renderer relies on timestamp, type
	 * and message sitting at model columns 0, 3 and 4.
	 */
	private static final String[] propertyNames = new String[] { "timestamp", "deviceName", "sourceName", "type",
			"message", "note1", "note2", "note3", };
	private static final String[] columnLabels = new String[] {
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colTimestamp"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colDevice"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colChannel"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colType"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colMessage"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colNote1"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colNote2"),
			NbBundle.getMessage(LiveEventsPanel.class, "EventPanelTopComponent.colNote3"), };

	public EventTable() {
		initComponents();
		setTransferHandler(new TransferHandlerTableEvent());
		setDefaultRenderer(Object.class, new EventTableCellRenderer());
		String[] permissions = { "stored_events.details" };
		// The privilege is checked once here, so a later change in rights neither adds nor removes
		// the listener.
		if (UserUtils.hasUserPrivileges(permissions))
			this.addMouseListener(new MouseClickListener());
	}

	private class MouseClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				EventDetailTopComponent wind = EventDetailTopComponent.findInstance();
				if (!wind.isOpened())
					wind.open();
				wind.requestActive();
			}
		}
	}

	public void setEventList(EventList<EventTableEntry> eventList) {
		// A null comparator keeps the source order until the comparator chooser below sets one.
		SortedList<EventTableEntry> sortedList = new SortedList<EventTableEntry>(eventList, null);
		TableFormat<EventTableEntry> tableFormat = GlazedLists.tableFormat(EventTableEntry.class, propertyNames,
				columnLabels);
		setModel(new EventTableModel<EventTableEntry>(sortedList, tableFormat));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// columns from this index on are collapsed to zero width
		int firstHiddenColumn = Integer.parseInt(NbBundle.getMessage(LiveEventsPanel.class,
				"EventTable.notShowColumnAfterThis.index"));
		// A max width of 1000 with a min of 0 lets the user drag a hidden column open again; for
		// example, an index of 5 starts the three note columns collapsed.
		for (int i = firstHiddenColumn; i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setMaxWidth(1000);
			getColumnModel().getColumn(i).setMinWidth(0);
			getColumnModel().getColumn(i).setPreferredWidth(0);
		}

		TableComparatorChooser<?> chooser = TableComparatorChooser.install(this, sortedList,
				TableComparatorChooser.MULTIPLE_COLUMN_KEYBOARD);
		// Sorts by the timestamp column in descending order, so the newest event is on top.
		chooser.fromString("column 0 reversed");

		// Kept as a client property, which can be read back through getClientProperty with the
		// chooser class as key.
		putClientProperty(TableComparatorChooser.class, chooser);
	}

	private void initComponents() {

		setDragEnabled(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	}

	/**
	 * TransferHandler per il trascinamento della tabella.
	 */
	private class TransferHandlerTableEvent extends TransferHandler {

		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY_OR_MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			// The model rows follow the sorted list, so the selected view row indexes it directly.
			EventTableEntry dataEvent = ((EventTableModel<EventTableEntry>) getModel()).getElementAt(getSelectedRow());
			Channel srcChannel = dataEvent.getEvent().getSource().getRelatedChannel();
			// A transferable is returned even when no flavor is added, so the drag still starts
			// but carries no channel.
			ExTransferable trans = ExTransferable.create(ExTransferable.EMPTY);
			if (srcChannel != null && srcChannel.getStorageChannel() != null) {
				String[] permissions = { "playback.watch",
						UserUtils.devicePermissionPrefix() + IdUtils.channelId(srcChannel) };
				// Both the general playback permission and the permission for this specific
				// channel are required.
				if (UserUtils.hasUserPrivileges(permissions)) {
					final StorageChannel sc = srcChannel.getStorageChannel();
					trans.put(new ExTransferable.Single(STORAGECHANNEL_FLAVOR) {
						// Each request for the data also schedules the jump and play, so playback
						// starts once the drop target reads the channel.
						protected Object getData() throws IOException, UnsupportedFlavorException {
							jumpLater(sc.getPlaybackControl(), dataEvent.getTimestamp());
							return sc;
						}
					});
				}
			}
			return trans;
		}

		/**
		 * Va in play con ritardo.
		 */
		private void jumpLater(final PlaybackControl pc, final Date date) {
			new Thread() {
				public void run() {
					try {
						// An interrupt only ends the wait early; the jump and play still run.
						Thread.sleep(300);
					} catch (InterruptedException ex) {
					}
					pc.jump(date);
					pc.play();
				}
			}.start();
		}
	}
}
