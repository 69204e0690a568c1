/*
 * Hosts an ActivityLogPanel inside a NetBeans window-system component that is kept as one shared
 * instance. getDefault creates it lazily, findInstance prefers the instance the window manager has
 * registered under PREFERRED_ID, and readProperties lets an instance restored by the window system
 * become the shared one. Opening it without the log privilege closes it right away.
 */
package com.norteto.cms.ui.activitylog;

import com.norteto.acl.api.UserUtils;

import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.GroupLayout;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class ActivityLogTopComponent extends TopComponent {

    /**
     * Checked once, when the class loads, against the "log" privilege; componentOpened relies on
     * it.
     */
    static final boolean hasUserPrivilege = UserUtils.hasUserPrivileges(new String[] {"log"});
    /**
     * Shared instance, set either by getDefault or by the first readProperties call.
     */
    private static ActivityLogTopComponent instance;
    /** path to the icon used by the component */
    static final String ICON_PATH = "com/norteto/cms/ui/activitylog/icons/log.png";
    private static final String PREFERRED_ID = "ActivityLogTopComponent";

    public ActivityLogTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(ActivityLogTopComponent.class, "CTL_ActivityLogTopComponent"));
        setToolTipText(NbBundle.getMessage(ActivityLogTopComponent.class, "HINT_ActivityLogTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
    }

    private void initComponents() {
        activityLogPanel = new ActivityLogPanel();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(activityLogPanel, GroupLayout.DEFAULT_SIZE, 727, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(activityLogPanel, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE));
    }

    /**
     * Gets the shared instance, creating it when needed.
     * To obtain the instance registered in the window system, use {@link #findInstance}.
     */
    public static synchronized ActivityLogTopComponent getDefault() {
        // Creation happens inside this synchronized method, so concurrent callers all get the same
        // instance.
        if (instance == null) {
            instance = new ActivityLogTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the ActivityLogTopComponent instance from the window system,
     * falling back to {@link #getDefault}.
     */
    public static synchronized ActivityLogTopComponent findInstance() {
        // The window manager is asked first, so callers get the component it actually shows.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(ActivityLogTopComponent.class.getName()).warning("Cannot find ActivityLogTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof ActivityLogTopComponent) {
            return (ActivityLogTopComponent) win;
        }
        // Another component type holds this ID, so the shared instance is returned instead.
        Logger.getLogger(ActivityLogTopComponent.class.getName()).warning("There seem to be multiple components with the 'ActivityLogTopComponent' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        // The window system always stores this component and restores it in later sessions.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // The component closes itself when opened without the privilege, so it never stays open
        // for such a user.
        if (!hasUserPrivilege) {
            close();
        }
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(Properties p) {
        // Only a version marker is stored; the panel's filters and contents are not saved.
        p.setProperty("version", "1.0");
    }

    Object readProperties(Properties p) {
        // A restored instance becomes the shared one only if none exists yet; otherwise the
        // existing instance is returned in its place.
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }

    private void readPropertiesImpl(Properties p) {
        // The version value is read but not used.
        p.getProperty("version");
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
    private ActivityLogPanel activityLogPanel;
}
