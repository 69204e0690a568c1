/*
 * Builds a Swing panel for driving a pan-tilt-zoom dome camera: a clickable image map of control
 * shapes above a speed slider. Pressing a shape posts a task that turns the shape's label into a
 * move, iris, zoom or focus call on the channel's dome control, and releasing posts a stop. All
 * tasks run one at a time on a background RequestProcessor. The slider's position is scaled to a 0
 * to 1 speed and sent when a drag ends. channelChanged stores the channel that the listeners read
 * and loads the slider from the device's current speed, so a channel is expected to be set before
 * the controls are used.
 */
package com.norteto.cms.ui.live;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.DomeControl;
import com.norteto.util.swing.imagemap.ImageMapComponent;
import com.norteto.util.swing.imagemap.ImageMapShapeListener;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public class DomePanel extends JPanel {
    //Path images
    private static final String PCKG = "com/norteto/cms/ui/live/images/";
    /**
     * Classpath resource paths, resolved by ImageUtilities and the class loader relative to the
     * images package.
     */
    private static final String DOME_IMG_DISABLED = PCKG + "domepanelDisabled.png";
    private static final String DOME_IMG_ENABLED = PCKG + "domepanel.png";
    private static final String SHAPE_XML = PCKG + "domepanelShapes.xml";
    //Slider Attributes
    private static final int SPEED_MIN = 0;
    /**
     * Slider range is 0 to 10, while the device speed runs from 0 to 1, so one slider step equals
     * 0.1 of device speed.
     */
    private static final int SPEED_MAX = 10;
    private static final int SPEED_INIT = 5;
    
    private ImageMapComponent componentDome;
    private JSlider speedSlider;
    private JLabel sliderSpeedLabel;
    private Channel channel;
    /**
     * A throughput of 1 keeps tasks in posting order, so the stop posted on release never runs
     * before the command posted on the matching press.
     */
    private final RequestProcessor ptzProcessor = new RequestProcessor("a PtzCommandThread", 1);

    /** Creates the dome control panel with its speed slider. */
    public DomePanel() {
        //initial settings
        BufferedImage[] imgs = new BufferedImage[2];
        imgs[0] = (BufferedImage) ImageUtilities.loadImage(DOME_IMG_DISABLED);
        imgs[1] = (BufferedImage) ImageUtilities.loadImage(DOME_IMG_ENABLED);
        // Stream of the shape definitions whose labels are passed to the listener and matched in
        // PtzCommandTask.
        InputStream in = getClass().getClassLoader().getResourceAsStream(SHAPE_XML);
        // The image loaded from DOME_IMG_ENABLED goes first and the one from DOME_IMG_DISABLED
        // second; keep this order together with the constants if either changes.
        componentDome = new ImageMapComponent(imgs[1], imgs[0], in);
        
        speedSlider = new JSlider(JSlider.HORIZONTAL, SPEED_MIN, SPEED_MAX, SPEED_INIT);
        sliderSpeedLabel = new JLabel(NbBundle.getMessage(DomeTopComponent.class, "DomeTopComponent.sliderSpeedLabel.text"), JLabel.CENTER);

        // Pinning the minimum and maximum to the preferred size keeps BoxLayout from stretching or
        // shrinking the image map.
        componentDome.setMinimumSize(componentDome.getPreferredSize());
        componentDome.setMaximumSize(componentDome.getPreferredSize());
        sliderSpeedLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        speedSlider.setPaintLabels(true);
        speedSlider.setPaintTicks(true);
        speedSlider.setPaintTrack(true);
        // Spacing equal to the whole range puts major ticks only at the two ends, where the label
        // table below places its labels.
        speedSlider.setMajorTickSpacing(SPEED_MAX - SPEED_MIN);
        speedSlider.setMinorTickSpacing(1);
        Hashtable<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
        labelTable.put( new Integer( SPEED_MIN ), new JLabel( NbBundle.getMessage(DomeTopComponent.class, "DomeTopComponent.sliderSpeedLabel.labelTableSpeed.min")) );
        labelTable.put( new Integer( SPEED_MAX ), new JLabel( NbBundle.getMessage(DomeTopComponent.class, "DomeTopComponent.sliderSpeedLabel.labelTableSpeed.max")) );
        speedSlider.setLabelTable(labelTable);
        // Caps the slider width at the image width so the slider never grows wider than the image
        // map.
        speedSlider.setMaximumSize(new Dimension(componentDome.getPreferredSize().width, speedSlider.getPreferredSize().height));
        
        //creating the Panel
        setLayout(new BoxLayout(this,  BoxLayout.Y_AXIS));        
        
        add(componentDome);
        add(sliderSpeedLabel);
        add(speedSlider);
        
        //Adding custom ImageMapListeners
        componentDome.addImageMapShapesListener(new ComponentDomeListener());
        speedSlider.addChangeListener(new ChangeListenerSpeedSlider());        
    }                        
  
    @Override
    public Dimension getPreferredSize() {
        // Width of the image map, and a height equal to the three stacked children plus a 10 pixel
        // margin.
        return new Dimension(componentDome.getPreferredSize().width, componentDome.getPreferredSize().height+sliderSpeedLabel.getPreferredSize().height+speedSlider.getPreferredSize().height+10);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three children are toggled; super.setEnabled is not called, so the panel's own
        // enabled flag stays as it was.
        componentDome.setEnabled(enabled);
        speedSlider.setEnabled(enabled);
        sliderSpeedLabel.setEnabled(enabled);
    }

    public void channelChanged(final Channel ch) {
        this.channel = ch;
        // Example: a device speed of 0.75 gives (int)7.5 = 7. If the value changes, setValue fires
        // stateChanged with no drag in progress, so a speed of 7/10 = 0.7 is written back to the
        // device.
        if (this.channel != null && this.channel.isPTZ())
            speedSlider.setValue((int)(channel.getDomeControl().getSpeed() * speedSlider.getMaximum()));
    }

    private class ChangeListenerSpeedSlider implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            final double DOME_SPEED_MAX = 1;
            JSlider s = (JSlider)e.getSource();
            // Ignores intermediate drag events, so the device receives one speed update when the
            // knob is released.
            if (!s.getValueIsAdjusting()) {
               // Normalises against the slider's own bounds. Example: value 5 gives (5 - 0) / (10
               // - 0) * 1 = 0.5.
               double speedSliderValue = ((double)(s.getValue() - s.getMinimum()) / (double)(s.getMaximum() - s.getMinimum())) * DOME_SPEED_MAX; 
               channel.getDomeControl().setSpeed(speedSliderValue);
            }
        }
    }
    
    private class ComponentDomeListener implements ImageMapShapeListener {

        @Override
        public void mouseShapesClicked(final String labelShapes) {
        }

        @Override
        public void mouseShapesPressed(final String labelShapes) {
            // The device call runs on a serial background queue so it never blocks the Swing event
            // thread; the task captures the channel current at press time.
            ptzProcessor.post(new PtzCommandTask(channel, labelShapes));
        }

        @Override
        public void mouseShapesReleased(final String labelShapes) {
            // A null label tells PtzCommandTask to stop whatever motion the press started.
            ptzProcessor.post(new PtzCommandTask(channel,null));
        }
    }
    
    private final class PtzCommandTask implements Runnable {
        /**
         * Captured at construction, so a task that is still queued uses the channel from post time
         * even if channelChanged has since replaced the field.
         */
        private final Channel channel;
        private final String labelShapes;
        
        public PtzCommandTask(final Channel ch, final String labelShape) {
            this.channel = ch;
            this.labelShapes = labelShape;
        }
        
        @Override
        public void run() {
            // Null comes only from a release and means stop.
            if (labelShapes == null) {
                channel.getDomeControl().stop();
                return;
            }
            // Labels must match the shape names in the shapes XML exactly. A label that matches
            // none of these branches sends nothing to the device.
            if (labelShapes.equals("sinistra"))
                channel.getDomeControl().move(DomeControl.Direction.LEFT);
            else if (labelShapes.equals("destra"))
                channel.getDomeControl().move(DomeControl.Direction.RIGHT);
            else if (labelShapes.equals("su"))
                channel.getDomeControl().move(DomeControl.Direction.UP);
            else if (labelShapes.equals("giu"))
                channel.getDomeControl().move(DomeControl.Direction.DOWN);
            else if (labelShapes.equals("sudestra"))
                channel.getDomeControl().move(DomeControl.Direction.UP_RIGHT);
            else if (labelShapes.equals("susinistra"))
                channel.getDomeControl().move(DomeControl.Direction.UP_LEFT);
            else if (labelShapes.equals("giudestra"))
                channel.getDomeControl().move(DomeControl.Direction.DOWN_RIGHT);
            else if (labelShapes.equals("giusinistra"))
                channel.getDomeControl().move(DomeControl.Direction.DOWN_LEFT);
            else if (labelShapes.equals("irispiu"))
                channel.getDomeControl().iris(DomeControl.Sign.PLUS);
            else if (labelShapes.equals("irismeno")) {
                channel.getDomeControl().iris(DomeControl.Sign.MINUS);
            }
            else if (labelShapes.equals("zoompiu"))
                channel.getDomeControl().zoom(DomeControl.Sign.PLUS);
            else if (labelShapes.equals("zoommeno"))
                channel.getDomeControl().zoom(DomeControl.Sign.MINUS);
            else if (labelShapes.equals("focuspiu"))
                channel.getDomeControl().focus(DomeControl.Sign.PLUS);
            else if (labelShapes.equals("focusmeno"))
                channel.getDomeControl().focus(DomeControl.Sign.MINUS);
        }
        
    }
    
}
