/*
 * Provides a Swing toggle action whose enabled and selected state follows one ChangeEventSource
 * found in a lookup. The constructor subscribes to the lookup result. Whenever the result changes,
 * updateSource picks the sole instance, or none, and attaches a weak change listener to it.
 * updateState then asks the subclass hooks mustBeEnabled and mustBeSelected on the event dispatch
 * thread. New values are stored through setEnabled and the SELECTED_KEY property, and every menu,
 * popup or toolbar presenter mirrors SELECTED_KEY through a ButtonSelectionListener.
 */
package com.norteto.cms.ui.device.nodes;

import com.norteto.cms.device.api.ChangeEventSource;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.Actions;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.WeakListeners;
import org.openide.util.actions.Presenter;

public abstract class
    ToggleAction<T extends ChangeEventSource>
    extends AbstractAction
    implements Presenter.Menu, Presenter.Popup, Presenter.Toolbar
{

    /**
     * Subclasses pass the lookup to watch and the source type that drives their state; name
     * becomes the action's display name.
     */
    protected ToggleAction(
        final Lookup    lookup,
        final Class<T>  eventSourceClass,
        final String    name)
    {
        super(name);
        this.lookupResult   = lookup.lookupResult(eventSourceClass);
        // Kept in a field because WeakListeners holds the listener only weakly; without this
        // strong reference it could be collected and lookup changes would stop arriving.
        this.lookupListener = new ToggleActionLookupListener();
        this.lookupResult.addLookupListener(
            WeakListeners.create(
                LookupListener.class,
                this.lookupListener,
                this.lookupResult));
        // Primes the source and state at construction; the listener ignores its event argument, so
        // null is accepted.
        this.lookupListener.resultChanged(null);
    }

    // Presenter.Menu implementation --------------------------------------

    @Override
    public JMenuItem
        getMenuPresenter()
    {
        final JCheckBoxMenuItem presenter   = new JCheckBoxMenuItem();
        // The false flag connects the item in its main-menu form; the popup presenter passes true
        // instead.
        Actions.connect(presenter, this, false);
        // Each call registers one more listener on this action, which then keeps this check box's
        // selection equal to SELECTED_KEY.
        this.addPropertyChangeListener(new ButtonSelectionListener(presenter));
        return presenter;
    }

    // Presenter.Popup implementation -------------------------------------

    @Override
    public JMenuItem
        getPopupPresenter()
    {
        final JCheckBoxMenuItem presenter   = new JCheckBoxMenuItem();
        Actions.connect(presenter, this, true);
        this.addPropertyChangeListener(new ButtonSelectionListener(presenter));
        return presenter;
    }

    // Presenter.Toolbar implementation -----------------------------------

    @Override
    public Component
        getToolbarPresenter()
    {
        final JToggleButton presenter   = new JToggleButton();
        Actions.connect(presenter, this);
        this.addPropertyChangeListener(new ButtonSelectionListener(presenter));
        return presenter;
    }

    // Member access ------------------------------------------------------

    public boolean
        isSelected()
    {
        // An absent or null SELECTED_KEY counts as not selected.
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    // Subclass responsibility --------------------------------------------

    protected abstract boolean
        mustBeEnabled();

    /**
     * Both hooks run only on the event dispatch thread, and their results are compared with the
     * current state before anything is set.
     */
    protected abstract boolean
        mustBeSelected();

    /**
     * Null unless the lookup holds exactly one instance.
     */
    protected T
        getSelectedSource()
    {
        return this.currentEventSource;
    }
    
    // Helper methods -----------------------------------------------------

    private void
        updateSource()
    {
        ChangeEventSource   source  = null;

        // Only a single instance is used: with zero or two matching sources, source stays null and
        // the action works with no current source.
        if (1 == this.lookupResult.allInstances().size())
        {
            source  =
                this.lookupResult.allInstances().iterator().next();
        }

        // Identity comparison, so re-adding the same instance keeps the existing listener.
        if (source != this.currentEventSource)
        {
            if (null != this.currentEventSource)
            {
                // Unregister listener
                this.changeListener = null;
            }
            if (null != source)
            {
                // Register weak listener
                this.changeListener = new ToggleActionChangeListener();
                // The weak wrapper forwards to changeListener only while that field still
                // references it.
                source.addChangeListener(
                    WeakListeners.change(this.changeListener, source));
            }
            this.currentEventSource = (T)source;
        }
    }

    private void
        updateState()
    {
        // Lookup and change events may arrive on any thread, while Swing action state is updated
        // on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            this.doUpdateState();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void
                    run()
                {
                    ToggleAction.this.doUpdateState();
                }
            });
        }
    }

    private void
        doUpdateState()
    {
        assert(SwingUtilities.isEventDispatchThread());

        final boolean   enabled     = this.mustBeEnabled();
        final boolean   selected    = this.mustBeSelected();

        // Skips setState when nothing differs, e.g. enabled stays true and selected stays false.
        if ((enabled != this.isEnabled()) ||
            (selected != this.isSelected()))
        {
            this.setState(enabled, selected);
        }
    }

    private void
        setState(
            final boolean   enabled,
            final boolean   selected)
    {
        this.setEnabled(enabled);
        // Firing SELECTED_KEY here is what the ButtonSelectionListeners react to.
        this.putValue(Action.SELECTED_KEY, selected);
    }

    // Inner helper classes -----------------------------------------------

    private class
        ToggleActionLookupListener
        implements LookupListener
    {

        @Override
        public void
            resultChanged(
                final LookupEvent   e)
        {
            ToggleAction.this.updateSource();
            ToggleAction.this.updateState();
        }

    }

    private class
        ButtonSelectionListener
        implements PropertyChangeListener
    {

        ButtonSelectionListener(
            final AbstractButton    button)
        {
            // Sets the initial selection so a presenter created after a state change starts out
            // consistent.
            button.setSelected(ToggleAction.this.isSelected());
            this.button = button;
        }

        @Override
        public void
            propertyChange(
                final PropertyChangeEvent   e)
        {
            // Other property changes, such as enabled, are handled by the connected button itself.
            if (e.getPropertyName().equals(Action.SELECTED_KEY))
            {
                this.button.setSelected(ToggleAction.this.isSelected());
            }
        }

        private AbstractButton  button;

    }

    private class
        ToggleActionChangeListener
        implements ChangeListener
    {

        @Override
        public void
            stateChanged(
                final ChangeEvent   e)
        {
            // A change in the current source only re-evaluates state; the choice of source is left
            // to the lookup listener.
            ToggleAction.this.updateState();
        }

    }

    // Member variables ---------------------------------------------------

    private final Lookup.Result<T>                          lookupResult;
    private final ToggleAction<T>.ToggleActionLookupListener
                                                            lookupListener;
    /**
     * Source chosen by updateSource; null when the lookup did not hold exactly one instance.
     */
    private T                                               currentEventSource;
    /**
     * Strong reference for the weak listener registered on the current source.
     */
    private ToggleAction<T>.ToggleActionChangeListener      changeListener;

}
