package com.norteto.cms.core.connect;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norteto.cms.core.WorldFolderLoader;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;

import org.openide.util.NbBundle;

/**
 * Maintains connections between devices and the Application.
 * Connection is always performed in a background thread so that slow
 * or unresponsive devices do not block the Application.
 */
public final class ConnectionManager {
    
    /**
     * Retries are unbounded only when the bundle value parses as "true", ignoring case. Any other
     * text gives 3 tries.
     */
    private static final int TRIES = Boolean.parseBoolean(
            NbBundle.getMessage(WorldFolderLoader.class, "NeverGonnaGiveYouUp")
            ) ? Integer.MAX_VALUE : 3;
    /**
     * Initial retry step in ms, doubled after each failed try.
     */
    private static final int WAIT = 3000;
    
    private static ConnectionManager instance;

    /**
     * weakKeys makes the cache compare connectables by identity and drop a queue once its
     * connectable is otherwise unreachable. Each live device instance therefore maps to one queue.
     */
    private LoadingCache<Connectable, ConnectionQueue> queues =
            CacheBuilder.newBuilder()
                    .weakKeys()
                    .build(CacheLoader.from(
                            new Function<Connectable, ConnectionQueue>() {   
        @Override
        public ConnectionQueue apply(Connectable connectable) {
            return new ConnectionQueue(connectable);
        }
    }));
    
    private ConnectionManager() {}
    
    public static synchronized ConnectionManager getDefault() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }
    
    /**
     * Connects a device immediately in the current thread.
     * Should only be used in functions that already run in a background thread.
     * @param connectable
     * @return the resulting connection status
     * @throws RuntimeException if the connection attempt fails or is interrupted
     */
    public Device.Status tryConnectNow(Connectable connectable) {
        try {
            // One attempt with no retry; blocks until it has run on the device's queue. Returns
            // null if an earlier queued attempt succeeds first and cancels this one.
            return queues.get(connectable).connect(1, 0, WAIT).get();
        } catch (Exception ex) {throw new RuntimeException(ex);}
    }
    
    /**
     * Disconnects a device and removes all its listeners immediately
     * in the current thread.
     * Should only be used in functions that already run in a background thread.
     * This call waits for all other currently running or queued operations
     * for the device to complete.
     * Calling other methods with this device after this method has been called
     * may cause unpredictable results.
     * @param connectable
     * @throws RuntimeException if disposing fails or is interrupted
     */
    public void disposeNow(Connectable connectable) {
        try {
            // Blocks until every earlier task in the device's queue and the disposal itself have
            // finished.
            queues.get(connectable).dispose().get();
        } catch (Exception ex) {throw new RuntimeException(ex);}
    }
    
    /**
     * Tries to connect a device, retrying while it is unreachable.
     * @param connectable
     */
    public void tryConnectLater(Connectable connectable) {
        // With 3 tries, the attempts are spaced 0 s, 3 s and 9 s after each previous failure.
        // Delays double and are capped at 60 s.
        queues.getUnchecked(connectable).connect(TRIES, 0, WAIT);
    }
    
    /**
     * Disconnects a device.
     * @param connectable
     */
    public void disconnectLater(Connectable connectable) {
        queues.getUnchecked(connectable).disconnect();
    }
    
    /**
     * Disconnects a device and removes all listeners.
     * This call waits for all other currently running or queued operations
     * for the device to complete.
     * Calling other methods with this device after this method has been called
     * may cause unpredictable results.
     * @param connectable
     */
    public void disposeLater(Connectable connectable) {
        queues.getUnchecked(connectable).dispose();
    }
}
