/*
 * Single settings operation: change the port, which may throw any exception.
 */
package com.norteto.cms.device.spi;

public interface SettingsProvider {

    public void setPort(int port) throws Exception;
}
