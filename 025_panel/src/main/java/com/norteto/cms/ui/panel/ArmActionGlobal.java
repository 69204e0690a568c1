/*
 * Base class for arm and disarm actions that apply to every panel in the world at once. The
 * constructor subscribes to world changes and runs the world listener right away, so the panel
 * list is filled and enablement is computed before first use. Each panel also gets a listener, so
 * any panel change re-evaluates the subclass's state. The resulting enabled flag is applied on the
 * Swing event thread.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.util.WorldUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ArmActionGlobal extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private List<Panel> panels;
    private final ListenerWorld listenerWorld = new ListenerWorld();
    private final ListenerPanel listenerPanel = new ListenerPanel();

    public ArmActionGlobal(String name, Icon icon) {
        super(name, icon);
        WorldUtils.getWorld().addChangeListener(listenerWorld);
        listenerWorld.stateChanged(null);
    }

    public abstract void action(List<Panel> panels);

    public abstract boolean state(List<Panel> panels);

    @Override
    public void actionPerformed(ActionEvent ae) {
        action(panels);
    }

    private void checkState() {
        // The state is computed on the thread that sent the notification; only setEnabled is
        // deferred to the event thread.
        final boolean enable = state(panels);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setEnabled(enable);
            }
        });
    }

    private class ListenerWorld implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent ce) {
            List<Panel> oldPanels = panels;
            panels = new ArrayList<Panel>();
            for (DeviceOrPanel dp : WorldUtils.deviceOrPanelList()) {
                if (dp instanceof Panel) {
                    Panel panel = (Panel) dp;
                    // A listener is added only to panels missing from the previous list, so a
                    // panel that survives several world changes is registered once.
                    if (oldPanels == null || !oldPanels.contains(panel)) {
                        panel.addChangeListener(listenerPanel);
                    }
                    panels.add(panel);
                }
            }
            checkState();
        }
    }

    private class ListenerPanel implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent ce) {
            checkState();
        }
    }
}
