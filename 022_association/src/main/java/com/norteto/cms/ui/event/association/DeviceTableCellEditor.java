/*
 * Combo-box editor for the device column that offers an empty entry plus every device with at
 * least one enabled channel, rebuilt each time editing starts.
 */
package com.norteto.cms.ui.event.association;

import com.norteto.cms.device.api.Device;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class DeviceTableCellEditor extends DefaultCellEditor {

    private final JComboBox comboBox;

    public DeviceTableCellEditor() {
        this(new JComboBox());
    }

    private DeviceTableCellEditor(JComboBox comboBox) {
        super(comboBox);
        this.comboBox = comboBox;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        updateItems();
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    private void updateItems() {
        comboBox.removeAllItems();

        // The null item lets the user clear an association, since AssociationTableModel.setValueAt
        // maps a null device to no channel.
        comboBox.addItem(null);

        // Devices without enabled channels are left out; picking one would have bound no channel.
        for (Device d : EventSourceUtils.devicesWithChannels()) {
            comboBox.addItem(d);
        }

    }

}
