package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Output;

import java.util.List;
import java.util.Map;

/**
 * Plugin side of a {@link Device}: connects to the hardware and reports what it finds through
 * the {@link DeviceCallback} given in {@link #initialize}.
 */
public interface DeviceProvider {

    void initialize(DeviceCallback callback);

    /** The settings of the device, including "type" = the plugin's internal name. */
    Map<String, String> getSettings();

    String getDefaultName();

    Device.Status connect(boolean collectDetails);

    void disconnect();

    /**
     * Lets the provider change its device. Channel and sensor numbers are list positions,
     * channel ids are strings.
     */
    interface DeviceCallback extends ConnectionListener {

        void addContent(Object content);

        void removeContent(Object content);

        void changeChannels(List<String> ids);

        void changeChannelsSize(int size);

        void changeSensorsSize(int size);

        void changeOutputs(List<String> ids);

        void setChannelBroken(String id, boolean broken);

        void setChannelEnabled(String id, boolean enabled);

        void setChannelEnabled(int index, boolean enabled);

        void setChannelPTZ(String id, boolean ptz);

        void setChannelPTZ(int index, boolean ptz);

        void setChannelRemoteName(String id, String name);

        void setChannelRemoteName(int index, String name);

        void setModelName(String modelName);

        void setSerialNumber(String serialNumber);

        void setRemoteName(String remoteName);

        void setOutputEnabled(String id, boolean enabled);

        void setOutputRemoteName(String id, String name);

        void setOutputStatus(String id, Output.Status status);

        void setOutputType(String id, Output.Type type);

        void setSensorEnabled(int index, boolean enabled);

        void setSensorId(int index, String id);

        void setSensorRemoteName(int index, String name);
    }
}
