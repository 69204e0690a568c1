package com.norteto.cms.device.spi;

/**
 * Callback from the driver to signal detected transport error.
 */
public interface ConnectionListener {
    /**
     * Callback for indicating transport error.
     */
    void connectionLost();
}
