/*
 * Counterpart of the add-all action: it stops event notification on every device or panel model in
 * the UI world by removing the shared live events listener. It is enabled only if the user holds
 * the live_events.events privilege when the action is built. Each connected model with a notifier
 * has its event setting switched off immediately, while the listener removal runs on a pool
 * thread. The stop is then recorded in the activity log.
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

public class NotifierRemoveAllDeviceAction extends AbstractAction {

        public NotifierRemoveAllDeviceAction() {
                super(NbBundle.getMessage(NotifierRemoveAllDeviceAction.class, "CTL_NotifierStopAllAction"));
                putValue("iconBase", "com/norteto/cms/ui/event/icons/notifyOff.png");
                setEnabled(UserUtils.hasUserPrivileges(new String[]{"live_events.events"}));
        }

        public void actionPerformed(ActionEvent e) {
                LiveEventsPanel panel = LiveEventsPanel.getInstance();
                // Spreads the removals for all models over a new cached pool, so the caller
                // returns before they finish.
                ExecutorService executor = Executors.newCachedThreadPool();
                WorldUtils.applyOnModelsFromUIWorld(true, new StopNotify(executor, panel.getListenerNotifier()), DeviceOrPanel.class);
                ActivityLoggers.getDefaultGuiLogger().logActivity("events.stopallnotifications", null, null);
        }

        private static void stopDevice(DeviceOrPanel p, NotifierListener nl, Executor executor) {
            final Notifier notifier = p.getNotifier();
            // Models that are disconnected or lack a notifier are skipped entirely, and their
            // setting is not changed.
            if ((notifier != null) && p.isConnected()) {
                p.getEvAlSettings().setEvents(false);
                executor.execute(new Runnable() {

                    public void run() {
                        notifier.removeNotifierListener(nl);
                    }
                });
            }
        }

        /**
         * Function handed to applyOnModelsFromUIWorld. Each call forwards one model to stopDevice
         * and returns null.
         */
        private static class StopNotify implements Function<DeviceOrPanel, Void> {

                private final Executor executor;
                private final NotifierListener nl;

                public StopNotify(Executor executor, NotifierListener nl) {
                        this.executor = executor;
                        this.nl = nl;
                }

                public Void apply(DeviceOrPanel model) {
                        stopDevice(model, nl, executor);
                        return null;
                }
        }
}
