/*
 * Calls run in two directions. Commands such as connect, whole-panel arming, partition arming,
 * mode arming and input bypass go to the plugin. The plugin reports names, arming, status,
 * partitions, inputs and outputs through the PanelCallback it received in initialize.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;

import java.util.List;
import java.util.Map;

/**
 * Plugin side of a {@link Panel}. Troubles, live and stored events are offered as cookies
 * (TroubleManagerCookie, LiveEventsCookie, ...) through {@link PanelCallback#addContent}.
 */
public interface PanelProvider {

    void initialize(PanelCallback callback);

    Map<String, String> getSettings();

    String getDefaultName();

    Device.Status connect();

    void disconnect();

    void arming(Panel.Arming arming);

    void partitionArming(String partitionId, Partition.Arming arming);

    void bypassInput(String inputId, boolean bypass);

    /**
     * One char mode value links checkArmingSupport, modalityArming and the callback's
     * setLabelArming.
     */
    boolean checkArmingSupport(char mode);

    void modalityArming(char mode);

    /**
     * Extends ConnectionListener, so connection state is reported through this same callback.
     */
    interface PanelCallback extends ConnectionListener {

        void addContent(Object content);

        void removeContent(Object content);

        void setRemoteName(String remoteName);

        void setLabelArming(char mode, String label);

        void setArming(Panel.Arming arming);

        void setStatus(Panel.Status status);

        /** Partition ids (in order) with the ids of their inputs. */
        void changePartitions(Map<String, List<String>> inputsByPartition);

        /**
         * Partition, input and output updates name their target by the string ids given earlier in
         * changePartitions and changeOutputs.
         */
        void setPartitionRemoteName(String id, String name);

        void setPartitionArming(String id, Partition.Arming arming);

        void setPartitionStatus(String id, Partition.Status status);

        void setInputRemoteName(String id, String name);

        void setInputStatus(String id, Input.Status status);

        void changeOutputs(List<String> ids);

        void setOutputEnabled(String id, boolean enabled);

        void setOutputRemoteName(String id, String name);

        void setOutputStatus(String id, Output.Status status);

        void setOutputType(String id, Output.Type type);
    }
}
