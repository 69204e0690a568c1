/*
 * Hosts the dome panel and the advanced dome panel side by side in a NetBeans window and keeps
 * both pointed at the channel selected in the multipanel. A lookup result over Channel objects
 * drives setChannel. setChannel moves a change listener from the old channel's parent to the new
 * one and forwards the channel to both panels. Each channel or parent change recomputes whether
 * the controls are enabled from PTZ support, connection state and the user's dome privilege.
 * getDefault and findInstance provide the shared instance.
 */
package com.norteto.cms.ui.live;

import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.ui.multipanel.MultipanelTopComponent;

import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component hosting the dome (PTZ) controls for the selected channel.
 */
public class DomeTopComponent extends TopComponent implements LookupListener, ChangeListener {
        
    static final int SPEED_MIN = 0;
    static final int SPEED_MAX = 10;
    static final int SPEED_INIT = 5;
    
    /**
     * Lazily created singleton, returned when the window system cannot supply the component.
     */
    private static DomeTopComponent instance;
    private static final String PREFERRED_ID = "DomeTopComponent";

    public DomeTopComponent() {
        this(MultipanelTopComponent.getSelectionLookup());
    }

    /**
     * initComponents must run before the lookup is attached. resultChanged, called here for the
     * initial sync, forwards the channel to the panels that initComponents builds.
     */
    public DomeTopComponent(Lookup lkp) {
        setName(NbBundle.getMessage(DomeTopComponent.class, "LBL_DOMETOPCOMPONENT"));
        initComponents();
        result = lkp.lookupResult(Channel.class);
        result.addLookupListener(this);
        resultChanged(null);
    }
    
    /**
     * Gets the default instance, creating it on first use.
     * To obtain the window system instance, use {@link #findInstance}.
     */
    public static synchronized DomeTopComponent getDefault() {
        if (instance == null) {
            instance = new DomeTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the DomeTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized DomeTopComponent findInstance() {
        // The window system looks the component up by preferredID. A missing component or one of
        // another type falls back to the singleton after a warning.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(DomeTopComponent.class.getName()).warning(
                    "Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof DomeTopComponent) {
            return (DomeTopComponent)win;
        }
        Logger.getLogger(DomeTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID +
                "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }
    //================================================================ Fields
    private DomePanel domePanel;
    private DomeAdvancedPanel domeAdvancedPanel;
    private DomeAdvancedView.Listener advancedListener;
    /**
     * Live view of the Channel objects in the selection lookup; resultChanged reads it on every
     * change.
     */
    private final Lookup.Result<Channel> result;
    private Channel channel;
    
    //======================================================================== Methods


    private void initComponents() {
        domePanel = new DomePanel();
        domeAdvancedPanel = new DomeAdvancedPanel();
        JPanel panelFlow = new JPanel();
        // channel is still null when this runs. The model gets real channels later through
        // channelChanged in setChannel.
        advancedListener = new DomeAdvancedModel(domeAdvancedPanel, domeAdvancedPanel.getNum(), channel);
        domeAdvancedPanel.setListener(advancedListener);
        domeAdvancedPanel.setMaximumSize(new Dimension (domePanel.getPreferredSize().width , domeAdvancedPanel.getPreferredSize().height));
        // Caps the row at two dome-panel widths plus 14 pixels, which leaves room for the 10-pixel
        // gap. With a 200-pixel panel the cap is 414.
        panelFlow.setMaximumSize(new Dimension ( 2*domePanel.getPreferredSize().width +14 , panelFlow.getPreferredSize().height));
        // The controls start disabled until stateChanged finds a usable channel.
        setEnabledComponent(false);
        
        panelFlow.setLayout(new BoxLayout(panelFlow,  BoxLayout.X_AXIS));        
        setLayout(new BoxLayout(this,  BoxLayout.Y_AXIS));   
        panelFlow.add(domePanel);
        panelFlow.add(Box.createRigidArea(new Dimension(10, 0)));
        panelFlow.add(domeAdvancedPanel);
        add(panelFlow);
        // Vertical glue pushes the row of panels to the top when the window is taller than the
        // panels need.
        add(Box.createVerticalGlue());
        // The minimum width matches the row's cap, so both panels stay fully visible.
        setMinimumSize(new Dimension(2*domePanel.getPreferredSize().width +14, 10));
    }

    private void setEnabledComponent(boolean enabled) {
        domePanel.setEnabled(enabled);
        domeAdvancedPanel.setEnabled(enabled);
    }
    
    public void stateChanged(ChangeEvent changeEvent) {
        // Enabled only when every condition holds: a channel is selected, it is PTZ, its parent
        // device is connected and the user has the dome privilege. setChannel also calls this
        // directly with a null event.
        setEnabledComponent(channel != null && channel.isPTZ() && channel.getParent().isConnected() && UserUtils.hasUserPrivileges(new String[]{"dome"}));
    }

    private void setChannel(final Channel ch) {
        // The listener moves from the old parent to the new one, so connection changes on a
        // deselected device no longer toggle the controls.
        if (channel != null) {
            channel.getParent().removeChangeListener(this);
        }
        channel = ch;
        if (channel != null)
            channel.getParent().addChangeListener(this);
        domePanel.channelChanged(ch);
        advancedListener.channelChanged(ch);
        // The enabled state is recomputed last, after both panels know the new channel.
        stateChanged(null);
    }

    @Override
    public void resultChanged(LookupEvent lookupEvent) {
        // No selected channel and several selected channels both clear the channel, so the
        // controls act only on a single selection.
        if (result.allInstances().size() != 1)
            setChannel(null);
        else
            setChannel(result.allInstances().iterator().next());
    }

    @Override
    public int getPersistenceType() {
        // The window system saves and restores this component across sessions.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

}
