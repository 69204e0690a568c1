/*
 * Wraps a PanelProvider in both directions. The constructor hands the provider a Callback, through
 * which the provider pushes remote names, labels, arming, status, partitions, inputs and outputs
 * into this model. User calls such as arming, partitionArming, bypassInput and modalityArming go
 * the other way, straight to the provider. Partitions, inputs and arming labels live in
 * synchronized ordered maps that are returned live; outputs live in the inherited outputSupport.
 * Each setter fires only on a real change, and statusChanged re-fires every partition, input and
 * output so their views refresh.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.PanelProvider;
import com.norteto.cms.device.spi.TroubleManagerCookie;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An alarm panel, built by {@link Devices} around the {@link PanelProvider} of its plugin.
 */
public final class Panel extends AbstractDeviceOrPanel {

    public enum Arming {
        GLOBALLY_ARMED, PARTIALLY_ARMED, GLOBALLY_DISARMED
    }

    public enum Status {
        OK, ALARM, TROUBLE
    }

    private final PanelProvider provider;
    /** Live, ordered maps: the XML reader puts into them. */
    private final Map<String, Partition> partitions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Input> inputs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Character, String> labels = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Arming arming = Arming.GLOBALLY_DISARMED;
    private volatile Status status = Status.OK;
    private volatile boolean alarmed;

    Panel(String id, PanelProvider provider) {
        super(id);
        this.provider = provider;
        // Field initializers have already run at this point, so a provider that calls back during
        // initialize already finds the maps in place.
        provider.initialize(new Callback());
    }

    @Override
    String getDefaultName() {
        return provider.getDefaultName();
    }

    @Override
    Device.Status doConnect() {
        return provider.connect();
    }

    @Override
    void doDisconnect() {
        provider.disconnect();
    }

    @Override
    public boolean isUserConnectable() {
        return true;
    }

    @Override
    void statusChanged() {
        // Partitions, inputs and outputs are each told to refresh, since their views depend on the
        // panel's connection state.
        partitions.values().forEach(Partition::fireChange);
        inputs.values().forEach(Input::fireChange);
        getOutputs().values().forEach(Output::fireChange);
    }

    @Override
    public Map<String, String> getSettings() {
        return provider.getSettings();
    }

    public Map<String, Partition> getPartitions() {
        return partitions;
    }

    public Map<String, Input> getInputs() {
        return inputs;
    }

    public Map<String, Output> getOutputs() {
        return outputSupport.getOutputs();
    }

    public String getLabelArming(char mode) {
        // Null when the provider has set no label for the mode.
        return labels.get(mode);
    }

    void setLabelArming(char mode, String label) {
        // An equal label, including null against a missing entry, fires nothing.
        if (!Objects.equals(labels.get(mode), label)) {
            labels.put(mode, label);
            fireChange();
        }
    }

    public boolean checkArmingSupport(char mode) {
        return provider.checkArmingSupport(mode);
    }

    public void modalityArming(char mode) {
        provider.modalityArming(mode);
    }

    public Arming getArming() {
        return arming;
    }

    public Status getStatus() {
        return status;
    }

    /** UI blink flag. */
    public boolean isAlarmed() {
        return alarmed;
    }

    public void setAlarmed(boolean alarmed) {
        if (this.alarmed != alarmed) {
            this.alarmed = alarmed;
            fireChange();
        }
    }

    public void arming(Arming arming) {
        provider.arming(arming);
    }

    public void partitionArming(String partitionId, Partition.Arming arming) {
        provider.partitionArming(partitionId, arming);
    }

    public void bypassInput(String inputId, boolean bypass) {
        provider.bypassInput(inputId, bypass);
    }

    public boolean hasTroubleManager() {
        // Asks the lookup on each call, so the answer follows whatever the lookup holds at that
        // moment.
        return getLookup().lookup(TroubleManagerCookie.class) != null;
    }

    /** Null when the panel offers no trouble manager. */
    public TroubleManager getTroubleManager() {
        TroubleManagerCookie c = getLookup().lookup(TroubleManagerCookie.class);
        // Each call wraps the cookie's provider in a new TroubleManager.
        return c == null ? null : new TroubleManager(c.getTroubleManagerProvider());
    }

    /** Keeps partitions and inputs whose id stays, creates the new ones, drops the others. */
    void doChangePartitions(Map<String, List<String>> inputsByPartition) {
        // Holding the partitions lock makes the whole rebuild one step against other code that
        // synchronizes on this map.
        synchronized (partitions) {
            // Removing through keySet removes the entries from the map, which drops every
            // partition whose id is not among the new keys.
            partitions.keySet().retainAll(inputsByPartition.keySet());
            Set<String> inputIds = new LinkedHashSet<>();
            for (Map.Entry<String, List<String>> e : inputsByPartition.entrySet()) {
                Partition p = partitions.get(e.getKey());
                if (p == null) {
                    p = new Partition(this);
                    p.setId(e.getKey());
                    partitions.put(e.getKey(), p);
                }
                // retainAll followed by addInputs makes the id set equal to the new list. Kept ids
                // keep their old place and new ids go to the end: old {3,1} with new [1,3,5] gives
                // {3,1,5}.
                p.inputs.retainAll(e.getValue());
                p.addInputs(e.getValue());
                // Collects every input id named by any partition in first-seen order, so an input
                // listed in two partitions is created only once.
                inputIds.addAll(e.getValue());
            }
            synchronized (inputs) {
                // Drops inputs that no partition names; existing Input objects with a kept id are
                // reused, so their status and names survive.
                inputs.keySet().retainAll(inputIds);
                for (String id : inputIds) {
                    if (!inputs.containsKey(id)) {
                        Input i = new Input(this);
                        i.setId(id);
                        inputs.put(id, i);
                    }
                }
            }
        }
        // Fires once, after both locks are released.
        fireChange();
    }

    /**
     * Carries the provider's reports into the panel. Every per-id setter ignores unknown ids, so a
     * report for a partition, input or output not yet created by changePartitions or changeOutputs
     * is dropped.
     */
    private class Callback implements PanelProvider.PanelCallback {

        @Override
        public void connectionLost() {
            Panel.this.connectionLost();
        }

        @Override
        public void addContent(Object content) {
            Panel.this.addContent(content);
        }

        @Override
        public void removeContent(Object content) {
            Panel.this.removeContent(content);
        }

        @Override
        public void setRemoteName(String remoteName) {
            Panel.this.setRemoteName(remoteName);
        }

        @Override
        public void setLabelArming(char mode, String label) {
            Panel.this.setLabelArming(mode, label);
        }

        @Override
        public void setArming(Arming arming) {
            // Panel has no setter for arming, so the callback writes the volatile field itself and
            // fires only on a real change.
            if (Panel.this.arming != arming) {
                Panel.this.arming = arming;
                fireChange();
            }
        }

        @Override
        public void setStatus(Status status) {
            if (Panel.this.status != status) {
                Panel.this.status = status;
                fireChange();
            }
        }

        @Override
        public void changePartitions(Map<String, List<String>> inputsByPartition) {
            doChangePartitions(inputsByPartition);
        }

        @Override
        public void setPartitionRemoteName(String id, String name) {
            Partition p = partitions.get(id);
            if (p != null) p.setRemoteName(name);
        }

        @Override
        public void setPartitionArming(String id, Partition.Arming arming) {
            Partition p = partitions.get(id);
            if (p != null) p.setArming(arming);
        }

        @Override
        public void setPartitionStatus(String id, Partition.Status status) {
            Partition p = partitions.get(id);
            if (p != null) p.setStatus(status);
        }

        @Override
        public void setInputRemoteName(String id, String name) {
            Input i = inputs.get(id);
            if (i != null) i.setRemoteName(name);
        }

        @Override
        public void setInputStatus(String id, Input.Status status) {
            Input i = inputs.get(id);
            if (i != null) i.setStatus(status);
        }

        @Override
        public void changeOutputs(List<String> ids) {
            outputSupport.changeOutputs(ids);
        }

        @Override
        public void setOutputEnabled(String id, boolean enabled) {
            Output o = outputSupport.getOutput(id);
            if (o != null) o.setEnabled(enabled);
        }

        @Override
        public void setOutputRemoteName(String id, String name) {
            Output o = outputSupport.getOutput(id);
            if (o != null) o.setRemoteName(name);
        }

        @Override
        public void setOutputStatus(String id, Output.Status status) {
            Output o = outputSupport.getOutput(id);
            if (o != null) o.setStatus(status);
        }

        @Override
        public void setOutputType(String id, Output.Type type) {
            Output o = outputSupport.getOutput(id);
            if (o != null) o.setType(type);
        }
    }
}
