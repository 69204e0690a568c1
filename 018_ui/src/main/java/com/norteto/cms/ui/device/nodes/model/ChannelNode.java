/*
 * Node for a device channel whose icon reflects the channel type, health and connection state, and
 * blinks while an alarm is active. AlarmStateHelper reports alarm changes through setAlarmState,
 * which joins or leaves the shared blink scheduler. Each blink tick stores the phase and reruns
 * update(). Renames go to the channel's local name and are logged, and dragging also exports the
 * channel itself.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.ui.device.alarms.AlarmStateHelper;
import com.norteto.cms.ui.device.alarms.AlarmStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateScheduler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.openide.util.datatransfer.ExTransferable;

/**
 * Represents a channel associated to a device
 *
 */
public final class ChannelNode extends BaseNode<Channel>
        implements AlarmStateListener, BlinkStateListener {

    private static final DataFlavor CHANNEL_FLAVOR
            = new DataFlavor(Channel.class, "Channel");
    private final AlarmStateHelper ash;
    private boolean alarmed;
    /**
     * Current blink phase, passed to setIcon as the alarmed flag so the icon alternates between
     * alarmed.png and the normal one.
     */
    private boolean iconIsAlarmed;

    public ChannelNode(Channel model) {
        super(model, "Channel");
        ash = new AlarmStateHelper(model, this);
        update();
        
        // register for alarm state changes on the EDT, after construction
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ash.register();
            }

        });
    }

    @Override
    protected void update() {
        super.setName(getModel().getName());
        // The icon name is built from parts: a broken PTZ channel gives dome_error, a working
        // fixed one gives camera.
        String iconNameCore = getModel().isPTZ() ? "dome" : "camera";
        if (getModel().isBroken()) {
            iconNameCore += "_error";
        }
        // Grayed when the parent device is not connected or the channel itself is disabled.
        setIcon(iconNameCore,
                !(getModel().getParent().isConnected() && getModel().isEnabled()),
                iconIsAlarmed);

        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    @Override
    public void setAlarmState(final boolean alarmState) {
        // Acts only on a real change, so repeated reports of the same state do not register the
        // node twice.
        if (alarmState != alarmed) {
            alarmed = alarmState;
            if (alarmed) {
                BlinkStateScheduler.getDefault().addBlinkStateListener(this);
            } else {
                BlinkStateScheduler.getDefault().removeBlinkStateListener(this);
            }
        }
    }

    @Override
    public void setBlinkState(boolean blinkState) {
        this.iconIsAlarmed = blinkState;
        update();
    }

    @Override
    public void setName(String name) {
        final String oldName = getModel().getName();
        getModel().setLocalName(name);
        final String newName = getModel().getName();
        // Compares the effective names read back from the model, null-safely; renaming Cam 1 to
        // Lobby logs "Cam 1 -> Lobby", and a name the model leaves unchanged logs nothing.
        if (oldName == null ? newName != null : !oldName.equals(newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.renamechannel",
                    getModel(), String.format("%s -> %s", oldName, newName));
        }
    }

    @Override
    public Transferable drag() throws IOException {
        final ExTransferable t = ExTransferable.create(super.drag());
        t.put(new ExTransferable.Single(CHANNEL_FLAVOR) {
            @Override
            protected Object getData() {
                return getModel();
            }
        });
        return t;
    }

}
