/*
 * Wraps a JTable over AssociationTableModel in a scroll pane and installs the column editors,
 * bound by the classes getColumnClass reports. update reloads the rows from the model and sets
 * whether the table is enabled from the current user's live_events.sources privilege. The model is
 * created once per panel and kept for its lifetime.
 */
package com.norteto.cms.ui.event.association;

import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.NotifierEventSource;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class EventAssociationPanel extends JPanel {

    private JScrollPane scrollPane;
    private JTable table;

    private final AssociationTableModel model;

    public EventAssociationPanel() {
        // Must come first: table is only created inside initComponents, so setting the model
        // earlier would hit a null field.
        initComponents();

        model = new AssociationTableModel();
        table.setModel(model);

        // Event sources are drawn with a plain label renderer showing their string form.
        table.setDefaultRenderer(NotifierEventSource.class, new DefaultTableCellRenderer());
        // Because editors are matched by column class, column 2 gets the device combo and column 3
        // the channel combo.
        table.setDefaultEditor(Device.class, new DeviceTableCellEditor());
        table.setDefaultEditor(Channel.class, new ChannelTableCellEditor());
    }

    public void update() {
        model.update();
        // Users lacking the live_events.sources privilege get a disabled table.
        table.setEnabled(UserUtils.hasUserPrivileges(new String[] {"live_events.sources"}));
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        scrollPane = new JScrollPane();
        table = new JTable();

        // No horizontal scroll bar; the table width follows the panel width.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(table);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

}
