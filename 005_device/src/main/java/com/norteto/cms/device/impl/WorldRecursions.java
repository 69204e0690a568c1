/*
 * Walks the NetBeans node tree that mirrors the model world and collects or visits the model
 * objects found in each node's Lookup. The overloads taking a ChangeEventSource first get its node
 * from the ModelNodeProvider registered in the default Lookup, then recurse from that node over
 * all its descendants. A node whose Lookup holds no object of the requested class is still
 * descended into, so matches deeper down are found.
 */
package com.norteto.cms.device.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.util.ModelNodeProvider;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.Lookup;

public class WorldRecursions {
    private WorldRecursions() {} // static class

    public static <T> ImmutableList<? extends T> getModelsFromUIWorld(ChangeEventSource rootModel, Class<T> modelClass) {
        Node modelNode = Lookup.getDefault().lookup(ModelNodeProvider.class).getNode(rootModel, true);
        return getModelsFromUIWorld(modelNode, modelClass);
    }

    public static <T> ImmutableList<? extends T> getModelsFromUIWorld(Node modelNode, Class<T> modelClass) {
        List<T> models = Lists.newArrayList();
        addModelsFromUIWorld(modelNode, models, modelClass);
        // The list is filled parent before children and returned as an immutable copy.
        return ImmutableList.copyOf(models);
    }

    static <T> void addModelsFromUIWorld(Node node, List<T> models, Class<T> modelClass) {
        // Lookup.lookup returns null when the node carries no object of that class, so such nodes
        // add nothing.
        T model = node.getLookup().lookup(modelClass);
        if (model != null)
            models.add(model);
        for (Node child: node.getChildren().getNodes()) {
            addModelsFromUIWorld(child, models, modelClass);
        }
    }

    public static <T, R> void applyOnModelsFromUIWorld(ChangeEventSource modelRoot, boolean parentModelFirst, Function<T, R> function, Class<T> modelClass) {
        Node rootNode = Lookup.getDefault().lookup(ModelNodeProvider.class).getNode(modelRoot, true);
        applyOnModelsFromUIWorld(rootNode, parentModelFirst, function, modelClass);
    }

    /**
     * parentModelFirst chooses pre-order or post-order: for a root R with one child C, true
     * applies the function to R then C, and false to C then R. The function's results are
     * discarded, so it is used only for its side effects.
     */
    public static <T, R> void applyOnModelsFromUIWorld(Node node, boolean parentModelFirst, Function<T, R> function, Class<? extends T> modelClass) {
        T model = node.getLookup().lookup(modelClass);
        if (parentModelFirst && model != null)
            function.apply(model);
        for (Node child: node.getChildren().getNodes()) {
            applyOnModelsFromUIWorld(child, parentModelFirst, function, modelClass);
        }
        if (!parentModelFirst && model != null)
            function.apply(model);
    }
}
