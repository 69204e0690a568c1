/*
 * Exposes the settings provider, through which a device's port is set.
 */
package com.norteto.cms.device.spi;

public interface SettingsCookie {

    SettingsProvider getSettingsProvider();
}
