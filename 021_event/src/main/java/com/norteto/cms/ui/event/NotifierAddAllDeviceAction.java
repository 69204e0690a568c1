/*
 * Action that starts event notification on every device or panel model in the UI world. It routes
 * them all to the one listener that fills the live events table. It is enabled only if the user
 * holds the live_events.events privilege when the action is built. For each connected model with a
 * notifier, the event setting is switched on at once and the listener is registered on a pool
 * thread. The action is then recorded in the activity log.
 */
package com.norteto.cms.ui.event;

import com.google.common.base.Function;
import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Notifier;
import com.norteto.cms.device.api.NotifierListener;
import com.norteto.cms.device.util.WorldUtils;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class NotifierAddAllDeviceAction extends AbstractAction {

        public NotifierAddAllDeviceAction() {
                super(NbBundle.getMessage(NotifierAddAllDeviceAction.class, "CTL_NotifierStartAllAction"));
                putValue("iconBase", "com/norteto/cms/ui/event/icons/notify.png");
                setEnabled(UserUtils.hasUserPrivileges(new String[]{"live_events.events"}));
        }

        public void actionPerformed(ActionEvent e) {
                LiveEventsPanel panel = LiveEventsPanel.getInstance();
                // Creates a new cached pool for each click, so notifier registrations can run side
                // by side and do not hold up the caller.
                ExecutorService executor = Executors.newCachedThreadPool();
                WorldUtils.applyOnModelsFromUIWorld(true, new StartNotify(executor, panel.getListenerNotifier()), DeviceOrPanel.class);
                ActivityLoggers.getDefaultGuiLogger().logActivity("events.startallnotifications", null, null);
        }

        private static void startDevice(DeviceOrPanel p, NotifierListener nl, Executor executor) {
            final Notifier notifier = p.getNotifier();
            // Models without a notifier, or not connected, are left untouched, including their
            // event setting.
            if ((notifier != null) && p.isConnected()) {
                p.getEvAlSettings().setEvents(true);
                executor.execute(new Runnable() {

                    public void run() {
                        notifier.addNotifierListener(nl);
                    }
                });
            }
        }

        /**
         * Adapter that lets applyOnModelsFromUIWorld call startDevice once per model with the
         * shared executor and listener. Its Void result is always null.
         */
        private static class StartNotify implements Function<DeviceOrPanel, Void> {

                private final Executor executor;
                private final NotifierListener nl;

                public StartNotify(Executor executor, NotifierListener nl) {
                        this.executor = executor;
                        this.nl = nl;
                }

                public Void apply(DeviceOrPanel model) {
                        startDevice(model, nl, executor);
                        return null;
                }
        }
}
