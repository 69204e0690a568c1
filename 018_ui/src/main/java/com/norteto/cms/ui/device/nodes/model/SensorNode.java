/*
 * Shows a device sensor as a tree node with a fixed sensor icon that blinks while the sensor is in
 * alarm. The constructor draws the node and queues registration of its alarm helper on the Swing
 * event thread. Turning the alarm on or off adds the node to or removes it from the shared blink
 * scheduler, and each blink tick flips the icon overlay and redraws. Renaming stores a local name
 * and logs only real changes.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.ui.device.alarms.AlarmStateHelper;
import com.norteto.cms.ui.device.alarms.AlarmStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateScheduler;

import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Rappresenta un sensore associato ad un dispositivo ed esposto all'utente
 */
public final class SensorNode
    extends BaseNode<Sensor>
    implements AlarmStateListener, BlinkStateListener {

    private final AlarmStateHelper ash;
    private boolean alarmed;
    private boolean iconIsAlarmed;
    
    public SensorNode(final Sensor sensor) {
        super(sensor, "Sensor"); //NOI18N
        
        ash = new AlarmStateHelper(sensor, this);
        
        update();
        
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
        
        // Grayed when the parent is disconnected or the sensor is disabled.
        final boolean grayed = !getModel().getParent().isConnected() ||
            !getModel().isEnabled();
        setIcon("sensor", grayed, iconIsAlarmed); //NOI18N
        
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    @Override
    public void setAlarmState(final boolean state) {
        // Only a transition joins or leaves the scheduler, so repeated identical reports change
        // nothing.
        if (state != alarmed) {
            alarmed = state;
            
            if (alarmed) {
                BlinkStateScheduler.getDefault().addBlinkStateListener(this);
            } else {
                BlinkStateScheduler.getDefault().removeBlinkStateListener(this);
            }
        }
    }

    @Override
    public void setBlinkState(final boolean state) {
        // Unlike input nodes, the blink state stays on this node and is not passed to any parent.
        iconIsAlarmed = state;
        update();
    }

    @Override
    public void setName(final String name) {
        final String oldName = getModel().getName();
        getModel().setLocalName(name);
        final String newName = getModel().getName();
        if (!Objects.equals(oldName, newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                    "systemstruct.renamesensor",
                    getModel(),
                    String.format("%s -> %s", oldName, newName));
        }
    }
    
}
