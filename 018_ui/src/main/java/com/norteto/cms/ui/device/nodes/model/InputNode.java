/*
 * Shows one input as a tree node whose name, icon and HTML suffix follow the input's status, and
 * which blinks while the input is in alarm. The constructor records which partitions of the parent
 * panel list this input, draws the node, then queues registration of the alarm helper on the Swing
 * event thread. Alarm callbacks add the node to or remove it from the shared blink scheduler. Each
 * blink tick flips the alarm overlay here, pushes the same state to the parent panel and those
 * partitions, and redraws.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.ui.device.alarms.AlarmStateHelper;
import com.norteto.cms.ui.device.alarms.AlarmStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateScheduler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;

/**
 * Rappresenta una persona logica associata ad una input, la quale riproduce
 * lo stato della input nelle propria icona e nel proprio nome
 */
@SuppressWarnings("UseSpecificCatch")
public final class InputNode
    extends BaseNode<Input>
    implements AlarmStateListener, BlinkStateListener {
    
    private final AlarmStateHelper ash;
    private boolean alarmed;
    private boolean iconIsAlarmed;
    private final Panel parent;
    /**
     * Taken once in the constructor, so partitions added to the panel later are not picked up.
     */
    private final List<Partition> partitions;
    
    public InputNode(final Input input) {
        super(input, "Input");
        
        ash = new AlarmStateHelper(input, this);
        
        parent = getModel().getParent();
        
        partitions = new ArrayList<>();
        for (Partition partition : parent.getPartitions().values()) {
            if (partition.getInputs().contains(getModel().getId())) {
                partitions.add(partition);
            }
        }
        
        update();
        
        // Registration is queued rather than done inline, so it runs after the constructor has
        // returned and every field above is set.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ash.register();
            }
        });
    }

    @Override
    protected void update() {
        assert getModel().getName() != null;
        assert getModel().getStatus() != null;
        super.setName(getModel().getName());
        /* Determina se è messa in grigio */
        final boolean grayed =
                !getModel().getParent().isConnected() ||
                getModel().getStatus().equals(Input.Status.BYPASSED);
        
        // Grayed when the panel is disconnected or the input is bypassed. The overlay flag comes
        // from the latest blink tick, not straight from the alarm state.
        setIcon(selectIcon(getModel().getStatus()), grayed, iconIsAlarmed);
        
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }
    
    private String selectIcon(final Input.Status status) {
        
        // The null test must come first, since a switch on a null enum throws a
        // NullPointerException. Bypassed inputs also get the neutral icon.
        if (status == null || status.equals(Input.Status.BYPASSED)) {
            return "contatto";
        }
        
        switch (status) {
            case ACTIVE:
                return "contatto_blue";
            case OK:
                return "contatto_green";
            case TAMPER:
            case FAULT:
            case ALARM:
                return "contatto_red";
            default:
                return "contatto";
        }
        
    }
    
    @Override
    public boolean canRename() {
        return false;
    }
    
    @Override
    public String getHtmlDisplayName() {
        
        final StringBuilder builder = new StringBuilder(getName());
        
        final Input.Status status = getModel().getStatus();
        
        assert status != null;
        
        // Bypassed inputs show only their name. Otherwise both bundle keys are built from the
        // status's string form: a status printing as ALARM gives ZoneStatus.ALARM.label and
        // ZoneStatus.ALARM.color, and the result reads "Name <font color='#...'>[label]</font>".
        if (status != Input.Status.BYPASSED) {
            final String INFO_PATTERN = "ZoneStatus.{0}.{1}";
            
            final String label = NbBundle.getMessage(InputNode.class, 
                                            MessageFormat.format(INFO_PATTERN, status, "label"));
            
            final String color = NbBundle.getMessage(InputNode.class, 
                                            MessageFormat.format(INFO_PATTERN, status, "color"));
            
            builder.append(" <font color='#").append(color).append("'>")
                    .append("[").append(label).append("]</font>");
        }
        
        return builder.toString();
    }

    @Override
    public void setAlarmState(boolean alarmed) {
        // Only a real transition touches the scheduler, so repeated reports of the same state do
        // not add the node again.
        if (alarmed != this.alarmed) {
            this.alarmed = alarmed;
            
            if (alarmed) {
                BlinkStateScheduler.getDefault().addBlinkStateListener(this);
            } else {
                BlinkStateScheduler.getDefault().removeBlinkStateListener(this);
            }
        }
    }

    @Override
    public void setBlinkState(boolean state) {
        // The panel and each partition receive the same on/off value at every tick, so their icons
        // blink in step with this input.
        this.iconIsAlarmed = state;
        parent.setAlarmed(state);
        for (Partition partition : partitions) {
            partition.setIconState(state);
        }
        update();
    }
    
}
