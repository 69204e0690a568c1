/*
 * Renders event table cells. For rows of an EventTableModel it formats the timestamp, replaces the
 * type code with its description and blanks messages that start with an underscore, then paints
 * the background in the event's colour.
 */
package com.norteto.cms.ui.event.table;

import ca.odell.glazedlists.swing.EventTableModel;

import com.norteto.cms.ui.event.api.CombinedEventLook;

import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

class EventTableCellRenderer extends DefaultTableCellRenderer {
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
	private static final Font FONT = new Font("Courier", Font.BOLD, 12);

	public EventTableCellRenderer() {
		setFont(FONT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		TableModel m = table.getModel();
		if (m instanceof EventTableModel) {
			EventTableEntry entry = ((EventTableModel<EventTableEntry>) m).getElementAt(row);
			// Converting to the model index keeps the formatting tied to the data column even
			// after the user reorders columns.
			switch (table.convertColumnIndexToModel(column)) {
			case 0:
				value = DATE_FORMAT.format(value);
				break;
			case 3:
				value = CombinedEventLook.getInstance().getTypeDescription(entry.getEvent());
				break;
			case 4:
				String msg = String.valueOf(value);
				if (msg.startsWith("_")) {
					value = "";
				}
				break;
			}
			Component tc = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Selected rows keep the selection background set by the superclass; otherwise the
			// shared renderer component is recoloured on every call.
			if (!isSelected)
				tc.setBackground(CombinedEventLook.getInstance().getColor(entry.getEvent()));
			return tc;
		} else {
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
