/*
 * Singleton NetBeans window that holds the record filter panel. Two bundle flags control what
 * happens when it opens: one pins the shared multipanel to a single-cell layout and the other
 * blocks live channel and device drops. Closing the window undoes both. The window is always
 * persisted, but only the panel's resume-playback flag is saved, and on restore that flag is
 * applied to the singleton returned by getDefault.
 */
package com.norteto.cms.ui.multistorage;

import com.google.common.collect.ImmutableSet;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.ui.multipanel.MultipanelTopComponent;
import com.norteto.ui.multipanel.QuadLayout;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

final class RecordFilterTopComponent extends TopComponent {

    private static RecordFilterTopComponent instance;
    private static final String PREFERRED_ID = "RecordFilterTopComponent";

    /**
     * Read once at class load from the bundle key; any text other than "true" (case ignored) gives
     * false. It is package visible so other classes in this package can test it.
     */
    static final boolean FORCE_SINGLE_CHANNEL = Boolean.parseBoolean(NbBundle.getMessage(RecordFilterTopComponent.class, "forceSingleChannel"));
    private static final boolean PREVENT_LIVE = Boolean.parseBoolean(NbBundle.getMessage(RecordFilterTopComponent.class, "preventLive"));
    /**
     * Flavors of live channels and devices; they are on the multipanel's global import blacklist
     * while the window is open with PREVENT_LIVE set.
     */
    private static final Set<DataFlavor> LIVE_FLAVORS = ImmutableSet.of(new DataFlavor(Channel.class, null), new DataFlavor(Device.class, null));
    private final RecordFilterPanel recordFilterPanel;
    /**
     * Layout the multipanel had before the window opened; null until the first open with
     * FORCE_SINGLE_CHANNEL, in which case closing keeps the current layout.
     */
    private QuadLayout previousQuadLayout;

    private RecordFilterTopComponent() {
        recordFilterPanel = new RecordFilterPanel();
        initComponents();
        setName(NbBundle.getMessage(RecordFilterTopComponent.class, "CTL_RecordFilterTopComponent"));
    }

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized RecordFilterTopComponent getDefault() {
        if (instance == null) {
            instance = new RecordFilterTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the RecordFilterTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized RecordFilterTopComponent findInstance() {
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(RecordFilterTopComponent.class.getName()).warning(
                    "Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof RecordFilterTopComponent) {
            return (RecordFilterTopComponent) win;
        }
        Logger.getLogger(RecordFilterTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentActivated() {
        // Runs on every activation, not only on first open, so the panel's today value is
        // refreshed each time the window gains focus.
        recordFilterPanel.updateToday();
    }

    @Override
    public void componentOpened() {
        if (FORCE_SINGLE_CHANNEL) {
            MultipanelTopComponent mtc = MultipanelTopComponent.getDefault();
            // The layout is saved before being forced to L1; editing is unlocked just for the
            // change and then locked again, so the user cannot alter the layout while the window
            // is open.
            previousQuadLayout = mtc.getQuadLayout();
            mtc.setQuadLayoutEditable(true);
            mtc.setQuadLayout(QuadLayout.L1);
            mtc.setQuadLayoutEditable(false);
        }
        if (PREVENT_LIVE) {
            MultipanelTopComponent.addToGlobalImportBlacklist(LIVE_FLAVORS);
        }
    }

    @Override
    public void componentClosed() {
        if (FORCE_SINGLE_CHANNEL) {
            MultipanelTopComponent mtc = MultipanelTopComponent.getDefault();
            // Editing is re-enabled even when no layout was saved, so closing always unlocks the
            // multipanel.
            mtc.setQuadLayoutEditable(true);
            if (previousQuadLayout != null) {
                mtc.setQuadLayout(previousQuadLayout);
            }
        }
        if (PREVENT_LIVE) {
            MultipanelTopComponent.removeFromGlobalImportBlacklist(LIVE_FLAVORS);
        }
    }

    @Override
    public Object writeReplace() {
        // Only the resume-playback choice is written; the panel itself is rebuilt through
        // getDefault on restore.
        return new ResolvableHelper(recordFilterPanel.isResumePlayback());
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    void setDate(Date d) {
        assert SwingUtilities.isEventDispatchThread();
        recordFilterPanel.setDate(d);
    }

    /**
     * Serialized form written by writeReplace; readResolve maps it back to the single shared
     * window, so deserialization returns the instance held by getDefault rather than a new window.
     */
    static final class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean resumePlayback;

        ResolvableHelper(boolean resumePlayback) {
            this.resumePlayback = resumePlayback;
        }

        public Object readResolve() {
            RecordFilterTopComponent singleton = RecordFilterTopComponent.getDefault();
            singleton.recordFilterPanel.setResumePlayback(resumePlayback);
            return singleton;
        }
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        add(recordFilterPanel, BorderLayout.CENTER);

    }

}
