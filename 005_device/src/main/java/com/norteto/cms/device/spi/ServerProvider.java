package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Server;

import java.util.List;
import java.util.Map;

/**
 * Plugin side of a {@link Server}: the server reports its child devices by key and supplies a
 * DeviceProvider for each of them.
 */
public interface ServerProvider {

    void initialize(ServerCallback callback);

    Map<String, String> getSettings();

    String getDefaultName();

    Device.Status connect();

    void disconnect();

    DeviceProvider newDevice(String key);

    interface ServerCallback extends ConnectionListener {

        void setRemoteName(String remoteName);

        /** Keys of the child devices, in order. */
        void changeDevices(List<String> keys);
    }
}
