/*
 * Base panel that shows the details of one event table entry.
 */
package com.norteto.cms.ui.event.spi;

import com.norteto.cms.ui.event.table.EventTableEntry;

import javax.swing.JPanel;

public abstract class EventDisplayer extends JPanel {
	public abstract void setEvent(EventTableEntry eventEntry);
}
