/*
 * Window-system component that hosts one EventAssociationPanel and is shared as a single instance.
 * getDefault creates that instance lazily, findInstance prefers the component the window manager
 * has registered under the preferred ID, and readProperties adopts a restored component as the
 * shared one when none exists yet. Each activation refreshes the panel, so the table reloads its
 * sources and rechecks the user's privilege whenever the window gets focus.
 */
package com.norteto.cms.ui.event.association;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class EventAssociationTopComponent extends TopComponent {

    /**
     * Filled by getDefault or by readProperties, whichever runs first.
     */
    private static EventAssociationTopComponent instance;
    /**
     * Used for the lookup in findInstance and returned by preferredID; the two must agree for that
     * lookup to find this component.
     */
    private static final String PREFERRED_ID = "EventAssociationTopComponent";

    private final EventAssociationPanel eventAssociationPanel;

    public EventAssociationTopComponent() {
        setLayout(new BorderLayout());

        this.eventAssociationPanel = new EventAssociationPanel();

        add(eventAssociationPanel, BorderLayout.CENTER);

        setName(NbBundle.getMessage(EventAssociationTopComponent.class, "CTL_EventAssociationTopComponent"));
        setToolTipText(NbBundle.getMessage(EventAssociationTopComponent.class, "HINT_EventAssociationTopComponent"));
    }

    /**
     * Gets the default instance, creating it if needed.
     */
    public static synchronized EventAssociationTopComponent getDefault() {
        if (instance == null) {
            instance = new EventAssociationTopComponent();
        }
        return instance;
    }

    /**
     * Obtains the instance registered in the window system, falling back to
     * {@link #getDefault}.
     */
    public static synchronized EventAssociationTopComponent findInstance() {
        // Returns null when no component is registered under this ID.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(EventAssociationTopComponent.class.getName()).warning(
                    "Cannot find EventAssociationTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        // A registered component of another class means an ID clash, so the shared default is
        // returned instead.
        if (win instanceof EventAssociationTopComponent) {
            return (EventAssociationTopComponent) win;
        }
        Logger.getLogger(EventAssociationTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        // Asks the window system to keep this component's state across sessions whether it was
        // open or closed.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    protected void componentActivated() {
        // Refreshing on each activation picks up device and privilege changes made while the
        // window was in the background.
        this.eventAssociationPanel.update();
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version marker is stored; no panel state is saved.
        p.setProperty("version", "1.0");
    }

    Object readProperties(java.util.Properties p) {
        // The first restored component becomes the shared instance; if one already exists, the
        // properties are applied to it and it is returned in place of this object.
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }

    private void readPropertiesImpl(java.util.Properties p) {
        String version = p.getProperty("version");
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
}
