/*
 * Combo-box editor for the channel column that lists the enabled channels of the device shown in
 * the cell to its left. The list is rebuilt each time editing starts, so it follows the current
 * device choice.
 */
package com.norteto.cms.ui.event.association;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ChannelTableCellEditor extends DefaultCellEditor {

    private final JComboBox comboBox;

    public ChannelTableCellEditor() {
        this(new JComboBox());
    }

    private ChannelTableCellEditor(JComboBox comboBox) {
        super(comboBox);
        this.comboBox = comboBox;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Relies on the device column sitting directly left of this one (columns 2 and 3 in
        // AssociationTableModel); any other layout breaks the cast.
        Device device = (Device) table.getValueAt(row, column - 1);
        // Items are filled before the superclass call, which selects value in the combo box.
        updateItems(device);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    private void updateItems(Device device) {
        comboBox.removeAllItems();

        // Without a device the combo box stays empty.
        if (device != null) {
            for (Channel ch : EventSourceUtils.availableChannelsOfDevice(device)) {
                comboBox.addItem(ch);
            }
        }
    }

}
