/*
 * Typed contract to read, add and remove plugin content per device, plus an enabled flag.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Device;

public interface GlobalDeviceContentReplacer<T> {

    Class<T> getContentClass();

    T getContent(Device device);

    boolean isEnabled();

    void addPluginContent(Device device, T content);

    void removePluginContent(Device device, T content);
}
