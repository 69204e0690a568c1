/*
 * Declares discovery: start with a callback that is given each found settings map, stop, and a
 * check of whether two settings maps match.
 */
package com.norteto.cms.device.spi;

import java.util.Map;

public interface DiscoveryProvider {
    void start(DiscoveryCallback callback) throws IllegalStateException;
    void stop();
    boolean areTheSame(Map<String,String> settings1, Map<String,String> settings2);

    public interface DiscoveryCallback {
        void found(Map<String,String> settings);
    }
}
