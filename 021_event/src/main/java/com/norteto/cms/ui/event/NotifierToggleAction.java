/*
 * Per-device toggle that subscribes or unsubscribes the shared live events listener on the
 * selected device or panel, and stores that choice in the device's event setting. Its selected
 * state is read from the notifier itself, by whether the notifier already holds the listener. When
 * it is built for a context, it replays a stored "events on" setting, so a device that was
 * listening before is subscribed again. The subscribe and unsubscribe calls run on the default
 * RequestProcessor. A text marker is offered for nodes whose device is listening.
 */
package com.norteto.cms.ui.event;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Notifier;
import com.norteto.cms.device.api.NotifierListener;
import com.norteto.cms.ui.device.nodes.SigilAction;
import com.norteto.cms.ui.device.nodes.ToggleAction;

import java.awt.event.ActionEvent;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class NotifierToggleAction extends ToggleAction<DeviceOrPanel> implements SigilAction {

    private static final long serialVersionUID = 1L;

    public NotifierToggleAction() {
        this(Utilities.actionsGlobalContext());
    }

    private NotifierToggleAction(Lookup context) {
        super(context, DeviceOrPanel.class, NbBundle.getMessage(
                NotifierToggleAction.class, "CTL_NotifierToggleAction"));
        putValue("iconBase", "com/norteto/cms/ui/event/icons/notify.png");
        putValue("noIconInMenu", true);
        // Runs in the constructor, so each context-aware copy restores the saved setting as soon
        // as it is created.
        readEvAlSettings();
    }

    private void readEvAlSettings() {
        if (getSelectedSource() != null && getSelectedSource().getNotifier() != null 
                && getSelectedSource().getEvAlSettings().isEventsSet()) {
            // Acts only when the setting says on but the notifier lacks the listener. If the
            // listener were already present, calling actionPerformed would turn events off.
            if (!isSelected()) {
                actionPerformed(null);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Stores the state after the toggle. If the action is selected now, the listener will be
        // removed, so false is stored, and the reverse when it is not selected.
        getSelectedSource().getEvAlSettings().setEvents(!isSelected());
        final Notifier notifier = getSelectedSource().getNotifier();
        final NotifierListener listener = getListener();
        // isSelected still reflects the state before this click, because the listener is added or
        // removed later on the RequestProcessor thread.
        if (isSelected()) {
            RequestProcessor.getDefault().post(new Runnable() {

                public void run() {
                    notifier.removeNotifierListener(listener);
                    ActivityLoggers.getDefaultGuiLogger().logActivity("events.stopnotifications", notifier.getConnectable(), null);

                }
            });
        } else {
            // Subscribing also opens and activates the live events window, so the incoming events
            // are visible.
            openTopComponent();
            RequestProcessor.getDefault().post(new Runnable() {

                public void run() {
                    notifier.addNotifierListener(listener);
                    ActivityLoggers.getDefaultGuiLogger().logActivity("events.startnotifications", notifier.getConnectable(), null);
                }
            });
        }
    }

    @Override
    protected boolean mustBeEnabled() {
        // Enabled only for a connected device with a notifier, and only when the user holds the
        // live_events.events privilege.
        return (getSelectedSource() != null) && getSelectedSource().isConnected()
                && (getSelectedSource().getNotifier() != null) 
                && UserUtils.hasUserPrivileges(new String[]{"live_events.events"});
    }

    @Override
    protected boolean mustBeSelected() {
        // Selected exactly when the notifier already contains the shared listener, so the state
        // follows the notifier rather than this action.
        return (getSelectedSource() != null) 
          && (getSelectedSource().getNotifier() != null)
          && getSelectedSource().getNotifier().containsNotifierListener(getListener());
    }

    private static NotifierListener getListener() {
        return LiveEventsPanel.getInstance().getListenerNotifier();
    }

    private static void openTopComponent() {
        TopComponent win = WindowManager.getDefault().findTopComponent("LiveEventsTopComponent");
        win.open();
        win.requestActive();
    }

    @Override
    public SigilAction createContextAwareInstance(Lookup actionContext) {
        return new NotifierToggleAction(actionContext);
    }

    public String getSigil() {
        // Adds a blue [E] marker only when the action is both enabled and on; otherwise it returns
        // an empty suffix.
        if (mustBeEnabled() && mustBeSelected()) {
            return " <font color='#0000FF'>[E]</font>";
        } else {
            return "";
        }
    }
}
