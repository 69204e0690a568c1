/*
 * Receives an alert as a single plain-text message.
 */
package com.norteto.cms.device.spi;

public interface AlertCallback {
    void alert(String message);
}
