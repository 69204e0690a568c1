/*
 * Shows a partition of a panel as a tree node that cannot be renamed, and publishes its color and
 * alarm state through a ColorCookie. Each update sets the name and picks a green or red icon from
 * the arming. It grays the icon while the panel is disconnected and adds the partition's own
 * icon-alarm flag as the overlay. It then pushes a translucent color and an alarm flag into the
 * cookie, whose listeners receive property-change events.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Partition;
import com.norteto.ui.zones.api.ColorCookie;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;

import org.openide.util.NbBundle;

/**
 * Rappresenta la persona logica associata a {@link Partition}
 */
public final class PartitionNode extends BaseNode<Partition>  {
    
    private final ColorCookieImpl colorCookie;
    
    public PartitionNode(Partition partition) {
        // The cookie is created before super() so that one instance is both handed to the base
        // node and kept in the field; a field cannot be read before the super call.
        this(partition, new ColorCookieImpl());
    }

    @SuppressWarnings("LeakingThisInConstructor")
    private PartitionNode(final Partition partition,
                          final ColorCookieImpl colorCookie) {
        super(partition, "Partition", colorCookie);
        this.colorCookie = colorCookie;
        update();
    }
    
    @Override
    protected void update() {
        assert getModel().getName() != null;
        assert getModel().getArming() != null;
        assert getModel().getStatus() != null;
        super.setName(getModel().getName());
        
        final boolean grayed = !getModel().getPanel().isConnected(); 
        setIcon(selectIcon(getModel().getArming()),
                grayed, getModel().iconIsAlarmed());
        
        colorCookie.setColor(selectColor());
        // The alarm flag is raised for any status other than ACTIVE and OK.
        colorCookie.setAlarm(!getModel().getStatus().equals(Partition.Status.ACTIVE) &&
                             !getModel().getStatus().equals(Partition.Status.OK));
        
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }
    
    private Color selectColor() {
        
        final Color color;
        
        // Disarmed gives green and any other arming gives red. Both use alpha 24 out of 255, so
        // the tint stays faint.
        if (getModel().getArming().equals(Partition.Arming.DISARMED)) {
            color = new Color(0, 255, 0, 24);
        } else {
            color = new Color(255, 0, 0, 24);
        }
        
        return color;
    }

    private String selectIcon(final Partition.Arming arming) {
        
        final String res;
        
        // The arming's string form is appended to the color prefix, so a disarmed partition gives
        // partition_green_ followed by that string.
        if (arming.equals(Partition.Arming.DISARMED)) {
            res = "partition_green_" + arming;
        } else {
            res = "partition_red_" + arming;
        }
        
        return res;
    }

    @Override
    public boolean canRename() {
        return false;
    }
    
    @Override
    public String getHtmlDisplayName() {
        final StringBuilder builder = new StringBuilder(getName()); 
        
        final Partition.Status status = getModel().getStatus();
        assert status != null;
        
        // Every status gets a suffix here, including OK. Keys such as
        // PartitionStatus.<status>.label are read from InputNode's bundle in this package.
        final String INFO_PATTERN = "PartitionStatus.{0}.{1}";
        
        final String label = NbBundle.getMessage(InputNode.class,
                MessageFormat.format(INFO_PATTERN, status, "label"));
        
        final String color = NbBundle.getMessage(InputNode.class,
                MessageFormat.format(INFO_PATTERN, status, "color"));
        
        builder.append(" <font color='#").append(color).append("'>")
               .append("[").append(label).append("]</font>");
        
        return builder.toString();
    }
    
    private static final class ColorCookieImpl implements ColorCookie {

        private Color color;
        private boolean alarm;
        private final PropertyChangeSupport propertySupport =
                new PropertyChangeSupport(this);
        
        ColorCookieImpl() {
        }
        
        @Override
        public Color getColor() {
            return color;
        }
        
        /**
         * PropertyChangeSupport skips the event when the old and new values are equal and
         * non-null, so an update that leaves the color unchanged notifies nobody. Color changes
         * are reported under the name "arm".
         */
        public void setColor(final Color color) {
            final Color old = this.color;
            this.color = color;
            propertySupport.firePropertyChange("arm", old, color);
        }

        @Override
        public boolean inAlarm() {
            return alarm;
        }
        
        public void setAlarm(final boolean alarm) {
            final boolean old = this.alarm;
            this.alarm = alarm;
            // For the same reason, only an actual change of the flag reaches listeners.
            propertySupport.firePropertyChange("alarm", old, alarm);
        }
        
        @Override
        public void addPropertyChangeListener(final PropertyChangeListener listener) {
            propertySupport.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(final PropertyChangeListener listener) {
            propertySupport.removePropertyChangeListener(listener);
        }
        
    }
}
