/*
 * Runs every DiscoveryProvider in the global lookup for a limited time and turns what they report
 * into new devices in the world folder. start hands each provider its own Callback and schedules a
 * stop task on the default RequestProcessor after the timeout; stop reschedules that task to run
 * at once and waits for it. The stop task stops the providers and flags the callbacks, and its
 * clearing of stopTask makes isRunning false again. Reports matching an existing device's settings
 * are dropped, and the rest become new devices under the Discoverer's lock.
 */
package com.norteto.cms.core.device;

import com.norteto.acl.api.User;
import com.norteto.activitylogger.activitytypes.SystemStructLogs;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.spi.DiscoveryProvider;
import com.norteto.cms.device.util.WorldUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.lookup.Lookups;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all {@link DiscoveryProvider}s in the global {@link Lookup}.
 * Example usage:
 * <pre>
 * {@code
 * Discoverer discoverer = Discoverer.getInstance();
 * if (discoverer.start(null)) {
 *     doSomethingLongAndUseful();
 *     discoverer.stop();
 * }
 * }
 * </pre>
 */
public class Discoverer {

    /**
     * Discovery duration in milliseconds used by start(User).
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final Logger log = LoggerFactory.getLogger(Discoverer.class);

    public static Discoverer getInstance() {
        // The holder class is initialised on first call, which gives lazy, thread-safe creation of
        // the single instance.
        return DiscovererHolder.INSTANCE;
    }

    /**
     * A wrapper for {@link #start(com.norteto.acl.api.User, int)} with a default timeout of 10 seconds.
     */
    public boolean start(User u) {
        return start(u, DEFAULT_TIMEOUT);
    }

    /**
     * @param u the User who triggered the start (useful when logging info about new devices)
     * @param timeout number of milliseconds to run discovery
     * @return whether discovery has been started or not
     */
    public synchronized boolean start(User u, int timeout) {
        // A second start while discovery runs is refused, not restarted.
        if (isRunning()) return false;
        // Snapshot of the providers, so the stop task stops exactly the set that was started.
        final List<DiscoveryProvider> providers = new ArrayList<DiscoveryProvider>(
                Lookup.getDefault().lookupAll(DiscoveryProvider.class));
        final List<Callback> callbacks = new ArrayList<Callback>();
        for (DiscoveryProvider p: providers) {
            Callback cb = new Callback(u, p);
            callbacks.add(cb);
            p.start(cb);
        }
        stopRunnable = new Runnable() {
            public void run() {
                synchronized(Discoverer.this) {
                    // The identity check makes a stop run from an earlier session do nothing once
                    // a later start has replaced stopRunnable.
                    if (stopRunnable == this) {
                        for (DiscoveryProvider p: providers)
                            p.stop();
                        for (Callback cb: callbacks)
                            cb.stop = true;
                        stopRunnable = null;
                        stopTask = null;
                    }
                }
            }
        };
        stopTask = RequestProcessor.getDefault().create(stopRunnable);
        stopTask.schedule(timeout);
        log.info("Discovery started");
        return true;
    }

    public boolean stop() {
        final RequestProcessor.Task st;
        synchronized(this) {
            st = stopTask;
            if (st == null) return false;
            // Rescheduling with delay 0 runs the pending stop task now instead of at the timeout.
            st.schedule(0);
        }
        // Waiting happens outside the lock because the stop runnable itself needs the Discoverer
        // lock; waiting while holding it would deadlock.
        st.waitFinished();
        log.info("Discovery stopped");
        return true;
    }

    public synchronized boolean isRunning() {
        return stopTask != null;
    }

    private Runnable stopRunnable;
    private RequestProcessor.Task stopTask;

    private Discoverer() {}

    private class Callback implements DiscoveryProvider.DiscoveryCallback {

        /**
         * These lookups are resolved once per callback, when start creates it.
         */
        private final DeviceTreeEditor deviceEditor = Lookup.getDefault().lookup(DeviceTreeEditor.class);
        private final WorldFolder worldFolder = Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class);
        private final User guiUser = Lookups.forPath("com-norteto-acl").lookup(User.class);
        // could be null, if the discovery was not initiated by a web-user
        private final User user;
        private final DiscoveryProvider provider;
        /**
         * Written by the stop task and read in found, both under the Discoverer lock.
         */
        private boolean stop = false;

        private Callback(User u, DiscoveryProvider p) {
            this.user = u;
            this.provider = p;
        }

        public void found(Map<String, String> deviceInfo) {
            synchronized(Discoverer.this) {
                // Reports arriving after stop, or when the acting user may not add connectables,
                // are ignored.
                if (!stop && deviceEditor.canAddConnectable(user != null ? user : guiUser) == Consts.OK) {
                    for (DeviceOrPanel dp: WorldUtils.deviceOrPanelList())
                        if (dp instanceof Device) {
                            Map devMap = ((Device) dp).getSettings();
                            // The provider decides sameness; a report matching any existing device
                            // ends the call with nothing added.
                            if (provider.areTheSame(devMap, deviceInfo)) return;
                        }
                    // A null id leaves id assignment to Devices.newDevice.
                    Device dev = Devices.newDevice(deviceInfo, null);
                    worldFolder.add(dev);
                    // With a starting user the web activity logger records it; otherwise the GUI
                    // logger records it without a user.
                    if (user != null)
                        ActivityLoggers.getDefaultWebLogger().logActivity(
                                "systemstruct.newdevice",
                                user,
                                dev, SystemStructLogs.newWithDiscoveryInfo());
                    else
                        ActivityLoggers.getDefaultGuiLogger().logActivity(
                                "systemstruct.newdevice", dev, SystemStructLogs.newWithDiscoveryInfo());
                    ConnectionManager.getDefault().tryConnectLater(dev);
                    log.info("Device {} added by the discovery", dev.getId());
                }
            }
        }
    }

    private static class DiscovererHolder {

        private static final Discoverer INSTANCE = new Discoverer();
    }

}
