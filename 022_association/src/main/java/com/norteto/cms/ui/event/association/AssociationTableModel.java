/*
 * Shows one row per notifier event source with its parent, itself, its related channel's parent
 * device and that channel, and lets the user rebind the related channel through the last two
 * columns. Rows come from EventSourceUtils.availableEventSources: once in the constructor, then
 * again on each update, which tells listeners that all data changed. An edit in either destination
 * column resolves to one new channel. Only when that channel differs by reference from the current
 * one is it stored on the source, the row repainted and the change logged to the default GUI
 * activity logger.
 */
package com.norteto.cms.ui.event.association;

import com.norteto.activitylogger.activitytypes.EventAssocLogs;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.NotifierEventSource;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

public class AssociationTableModel extends AbstractTableModel {

    /**
     * Header texts come from the resource bundle; the array length fixes the column count, so a
     * new column needs matching cases in getColumnClass and getValueAt.
     */
    private static final String[] columnLabels = new String[] {
        NbBundle.getMessage(AssociationTableModel.class, "table.colSrcDevice"),
        NbBundle.getMessage(AssociationTableModel.class, "table.colSrcChannel"),
        NbBundle.getMessage(AssociationTableModel.class, "table.colDstDevice"),
        NbBundle.getMessage(AssociationTableModel.class, "table.colDstChannel"),
    };

    /**
     * Row indexes point into this list, which update replaces as a whole rather than editing it.
     */
    private List<NotifierEventSource> sources;

    public AssociationTableModel() {
        sources = EventSourceUtils.availableEventSources();
    }

    public void update() {
        sources = EventSourceUtils.availableEventSources();
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnLabels.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnLabels[columnIndex];
    }

    @Override
    public int getRowCount() {
        return sources.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // The table picks editors by these classes, so the Device and Channel editors the panel
        // registers land on columns 2 and 3.
        return switch (columnIndex) {
            case 0 -> DeviceOrPanel.class;
            case 1 -> NotifierEventSource.class;
            case 2 -> Device.class;
            case 3 -> Channel.class;
            default -> throw new IllegalArgumentException("" + columnIndex);
        };
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the destination device and channel columns (2 and 3) accept edits.
        return columnIndex >= 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        NotifierEventSource source = sources.get(rowIndex);
        return switch (columnIndex) {
            case 0 -> source.getParent();
            case 1 -> source;
            // The device is derived as the related channel's parent; a source with no related
            // channel shows null in both column 2 and column 3.
            case 2 -> source.getRelatedChannel() != null ? source.getRelatedChannel().getParent() : null;
            case 3 -> source.getRelatedChannel();
            default -> throw new IllegalArgumentException("" + columnIndex);
        };
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        NotifierEventSource source = sources.get(rowIndex);
        // newChannel starts equal to prevChannel, so re-picking the device already shown changes
        // nothing and nothing is written.
        Channel prevChannel = source.getRelatedChannel(), newChannel = prevChannel;

        switch (columnIndex) {
            case 2 -> { // Device column
                Device device = (Device) value;

                if (device == null) {

                    // Picking the empty device entry clears the association.
                    newChannel = null;
                } else {
                    // A different device binds to its first enabled channel: a device with enabled
                    // channels [c1, c2] yields c1, and one with none yields null.
                    if (getValueAt(rowIndex, columnIndex) != device) {

                        List<Channel> channels = EventSourceUtils.availableChannelsOfDevice(device);
                        newChannel = (channels.size() > 0 ? channels.get(0) : null);
                    }
                }
            }
            case 3 -> { // Channel
                newChannel = (Channel) value;
            }
            default -> throw new IllegalArgumentException("" + columnIndex);
        }

        // Compared by reference; setting the same channel again fires no event and logs nothing.
        if (prevChannel != newChannel) { //If channel changed
            source.setRelatedChannel(newChannel);
            fireTableRowsUpdated(rowIndex, rowIndex);
            ActivityLoggers.getDefaultGuiLogger()
                    .logActivity("eventassoc.changeassoc", source, EventAssocLogs.changeAssocInfo(newChannel));
        }
    }

}
