/*
 * Base for device-tree nodes that wrap a model firing change events. The constructors put the
 * model and any extra objects into the node's lookup and choose leaf or factory-built children.
 * They also register a weakly held listener, so each model change calls the subclass's update().
 * Menus, the preferred action and rename support are read from layer folders on every call. The
 * HTML name appends sigils from cached context-aware actions, icons are grayed when setIcon marks
 * the node disabled, and cut, delete, rename and map dragging depend on user privileges.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.google.common.base.Preconditions;
import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.ui.device.nodes.PreferredAction;
import com.norteto.cms.ui.device.nodes.SigilAction;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.actions.RenameAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Base node of the device tree. Actions are not set as a fixed array; every node
 * looks them up in a layer folder named after its type, plus the COMMON folder.
 */
abstract class BaseNode<T extends ChangeEventSource> extends AbstractNode {

    private static final DataFlavor MAPPABLE_FLAVOR
            = new DataFlavor(ChangeEventSource.class, "ChangeEventSource");
    private final T model;
    private final String actionFolder;
    /**
     * Strong reference to the listener: the model holds it only through a weak wrapper, so without
     * this field it could be collected and updates would stop.
     */
    private final Listener listener;
    private boolean disabled;
    /**
     * Maps each layer SigilAction to its context-aware instance for this node, so each distinct
     * action is bound only once and then reused.
     */
    private final Map<SigilAction, SigilAction> sigilActionCache;

    protected BaseNode(T model, String actionFolder) {
        this(Children.LEAF, model, actionFolder);
    }

    protected BaseNode(T model, ChildFactory<?> childFactory, String actionFolder) {
        this(Children.create(childFactory, false), model, actionFolder);
    }

    protected BaseNode(T model, String actionFolder, Object... lookupObjects) {
        this(Children.LEAF, model, actionFolder, new InstanceContent(), lookupObjects);
    }

    protected BaseNode(T model, ChildFactory<?> childFactory, String actionFolder, Object... lookupObjects) {
        this(Children.create(childFactory, false), model, actionFolder, new InstanceContent(), lookupObjects);
    }

    private BaseNode(Children children, T model, String actionFolder) {
        this(children, model, actionFolder, new InstanceContent());
    }

    private BaseNode(Children children, T model, String actionFolder,
            InstanceContent ic, Object... lookupObjects) {
        super(children, new AbstractLookup(ic));
        ic.add(model);
        for (final Object lookupObject : lookupObjects) {
            ic.add(lookupObject);
        }
        this.model = model;
        this.actionFolder = actionFolder;
        this.listener = new Listener();
        // The weak wrapper lets the node be collected while the model lives on, and it unregisters
        // itself once the listener is gone.
        model.addChangeListener(WeakListeners.change(listener, model));
        sigilActionCache = new HashMap<>(4);
    }

    private List<? extends Action> getSpecificActions() {
        String actionDirectory = "com-norteto-cms-ui-core/NodeActions/" + actionFolder; //NOI18N
         return Utilities.actionsForPath(actionDirectory);
    }

    private List<? extends Action> getCommonActions() {
        return Utilities.actionsForPath("com-norteto-cms-ui-core/NodeActions/COMMON");
    }

    @Override
    public Action[] getActions(final boolean context) {
        final List<Action> actions = new ArrayList<>();
        actions.addAll(getSpecificActions());
        // A null entry shows as a separator between the type-specific and the common actions in
        // the popup menu.
        actions.add(null);
        actions.addAll(getCommonActions());
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public Action getPreferredAction() {
        // Returns the first type-specific action whose class carries @PreferredAction, skipping
        // separator nulls; common actions are never checked, and null means there is no default
        // action.
        for (final Action action : getSpecificActions()) {
            if (action != null && action.getClass().isAnnotationPresent(PreferredAction.class)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public boolean canDestroy() {
        // Deleting needs the dev_edit privilege, a folder as parent and NodeUtils' subtree check
        // on the model; the checks run in that order and stop at the first false.
        return UserUtils.hasUserPrivileges(new String[]{"system_tree.dev_edit"})
                && NodeUtils.isSonOfFolder(this)
                && NodeUtils.canSeeAllSubTree(model);
    }

    @Override
    public boolean canCut() {
        return UserUtils.hasUserPrivileges(new String[]{"system_tree.dev_edit"})
                && NodeUtils.isSonOfFolder(this);
    }

    @Override
    public boolean canRename() {
        // Renaming is possible only when a RenameAction is registered in the COMMON folder and the
        // user holds dev_edit.
        return getCommonActions().stream().anyMatch((action)
                -> (action instanceof RenameAction))
                && UserUtils.hasUserPrivileges(new String[]{"system_tree.dev_edit"});
    }

    @Override
    public String getHtmlDisplayName() {
        final StringBuilder builder = new StringBuilder(getDisplayName());

        // Sigils are appended in menu order after the plain display name, so a node with two sigil
        // actions shows both sigils behind its name.
        for (final Action a : getActions(true)) {
            if (a instanceof SigilAction) {
                builder.append(getContextAwareInstance((SigilAction) a).getSigil());
            }
        }

        return builder.toString();
    }

    private SigilAction getContextAwareInstance(SigilAction action) {
        if (!sigilActionCache.containsKey(action)) {
            sigilActionCache.put(action, action.createContextAwareInstance(getLookup()));
        }
        return sigilActionCache.get(action);
    }

    @Override
    public Image getIcon(int type) {
        final Image icon = super.getIcon(type);
        return disabled ? ImageUtilities.createDisabledImage(icon) : icon;
    }

    @Override
    public Image getOpenedIcon(int type) {
        // Do not differentiate opened & closed nodes
        return getIcon(type);
    }

    /**
     * path is a base name. For example, "camera" becomes
     * com/norteto/cms/ui/device/nodes/icons/camera.png. The disabled flag is stored before the
     * change is fired, so getIcon already sees it.
     */
    protected void setIcon(final String path, final boolean disabled) {
        Preconditions.checkNotNull(path);
        this.disabled = disabled;
        setIconBaseWithExtension("com/norteto/cms/ui/device/nodes/icons/" + path + ".png"); // NOI18N
        fireIconChange();
    }

    protected void setIcon(final String path, final boolean disabled, final boolean alarmed) {
        Preconditions.checkNotNull(path);
        // Alarm replaces the given path only for an enabled node: alarmed and enabled shows
        // alarmed.png, while alarmed and disabled keeps the path's grayed icon.
        if (alarmed && !disabled) {
            setIcon("alarmed", disabled);
        } else {
            setIcon(path, disabled);
        }
    }

    final T getModel() {
        return model;
    }

    @Override
    public Transferable drag() throws IOException {
        // Starts from the default node transferable so node drag and drop keeps working, then adds
        // the model for map editing only for users with map_edit.
        final ExTransferable t = ExTransferable.create(super.drag());
        if (UserUtils.hasUserPrivileges(new String[]{"system_tree.map_edit"})) {
            t.put(new ExTransferable.Single(MAPPABLE_FLAVOR) {
                @Override
                protected Object getData() {
                    return getModel();
                }
            });
        }
        return t;
    }

    private class Listener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            update();
        }

    }

    /**
     * Rereads the model into name and icon; runs on model changes and from subclass constructors.
     */
    protected abstract void update();

}
