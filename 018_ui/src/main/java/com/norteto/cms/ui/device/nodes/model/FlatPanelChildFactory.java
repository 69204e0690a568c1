/*
 * Builds the children of a panel as one flat list: partitions, then inputs, then outputs, taken
 * from the values of the panel's maps. It listens weakly to the panel and rebuilds on any change.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class FlatPanelChildFactory extends ChildFactory<Model> implements ChangeListener {

    private final Panel panel;

    FlatPanelChildFactory(Panel panel) {
        this.panel = panel;
        panel.addChangeListener(WeakListeners.change(this, panel));
    }

    @Override
    protected boolean createKeys(List<Model> toPopulate) {
        for (final Partition p : panel.getPartitions().values()) {
            toPopulate.add(p);
        }
        for (final Input i : panel.getInputs().values()) {
            toPopulate.add(i);
        }
        for (final Output o : panel.getOutputs().values()) {
            toPopulate.add(o);
        }
        return true;
    }

    @Override
    protected Node createNodeForKey(Model key) {
        if (key instanceof Partition) {
            return new PartitionNode((Partition) key);
        }

        if (key instanceof Input) {
            return new InputNode((Input) key);
        }

        // Only partitions, inputs and outputs are added as keys, so the remaining case is treated
        // as an output; with assertions off, any other key fails at the cast.
        assert key instanceof Output;
        return new OutputNode((Output) key);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Rebuilds the keys immediately, so nodes follow the panel's current maps.
        refresh(true);
    }
    
}
