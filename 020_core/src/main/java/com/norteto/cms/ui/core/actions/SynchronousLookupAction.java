package com.norteto.cms.ui.core.actions;

import com.norteto.cms.device.api.ChangeEventSource;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.LookupListener;
import org.openide.util.WeakListeners;

/**
 * Action on the instances of one type in a lookup. selectionChanged runs on the EDT at
 * construction, whenever the instances change and whenever a selected model fires a ChangeEvent;
 * actionPerformed runs synchronousActionPerformed directly.
 */
public abstract class SynchronousLookupAction<T> extends AbstractAction implements ContextAwareAction {

    private final Lookup.Result<T> result;
    // Strong references: the lookup and the models hold them only weakly.
    private final LookupListener lookupListener = ev -> refresh();
    private final ChangeListener modelListener = ev -> fireSelectionChanged();
    private final List<Runnable> detach = new ArrayList<>();
    private volatile List<T> selected = Collections.emptyList();

    protected SynchronousLookupAction(Lookup lookup, Class<T> type, String name) {
        super(name);
        result = lookup.lookupResult(type);
        result.addLookupListener(WeakListeners.create(LookupListener.class, lookupListener, result));
        refresh();
    }

    public abstract void synchronousActionPerformed();

    public abstract void selectionChanged();

    @Override
    public void actionPerformed(ActionEvent e) {
        synchronousActionPerformed();
    }

    /** The single selected instance, or the first of several; null when there is none. */
    protected T getSelected() {
        final List<T> current = selected;
        return current.isEmpty() ? null : current.get(0);
    }

    protected int getSelectionSize() {
        return selected.size();
    }

    private synchronized void refresh() {
        for (Runnable r : detach) {
            r.run();
        }
        detach.clear();
        selected = new ArrayList<>(result.allInstances());
        for (T t : selected) {
            if (t instanceof ChangeEventSource) {
                final ChangeEventSource source = (ChangeEventSource) t;
                final ChangeListener weak = WeakListeners.change(modelListener, source);
                source.addChangeListener(weak);
                detach.add(() -> source.removeChangeListener(weak));
            }
        }
        fireSelectionChanged();
    }

    private void fireSelectionChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            selectionChanged();
        } else {
            SwingUtilities.invokeLater(this::selectionChanged);
        }
    }
}
