/*
 * Drives a shared on/off blink that flips once a second and sends each new state to the registered
 * listeners. Adding, removing and toggling all run as tasks on one private single-thread
 * scheduler. The listener list and the current state are therefore only touched from that thread
 * and need no locking. As a result, listeners are called on that thread, not on the Swing event
 * thread.
 */
package com.norteto.cms.ui.device.alarms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class
    BlinkStateScheduler
{
    
    public static BlinkStateScheduler
        getDefault()
    {
        return DEFAULT;
    }
    
    public
        BlinkStateScheduler()
    {
        // Instance list
        this.listeners  = new ArrayList<BlinkStateListener>();
        
        // Schedule execution service
        this.executor   = Executors.newSingleThreadScheduledExecutor();
        
        // Schedule state change
        this.scheduleStateChange();
    }
    
    public void
        addBlinkStateListener(
            final BlinkStateListener    listener)
    {
        // Queued rather than added directly so the list only changes on the scheduler thread; the
        // new listener is told the current state right away.
        this.executor.submit(new AddListener(listener));
    }
    
    public void
        removeBlinkStateListener(
            final BlinkStateListener    listener)
    {
        // Removal also sets the listener's state to false, so it is left in the off state.
        this.executor.submit(new RemoveListener(listener));
    }

    private void
        scheduleStateChange()
    {
        // A one-shot delay that each ChangeState run re-arms gives the one-second period.
        this.executor.schedule(new ChangeState(), 1, TimeUnit.SECONDS);
    }
    
    // Inner helper classes -----------------------------------------------
    
    private final class
        AddListener
        implements Runnable
    {
        
        private final BlinkStateListener    listener;

        AddListener(
            final BlinkStateListener    listener)
        {
            this.listener   = listener;
        }

        public void
            run()
        {
            BlinkStateScheduler.this.listeners.add(this.listener);
            this.listener.setBlinkState(BlinkStateScheduler.this.currentState);
        }
        
    }

    private final class
        RemoveListener
        implements Runnable
    {
        
        private final BlinkStateListener    listener;

        RemoveListener(
            final BlinkStateListener    listener)
        {
            this.listener   = listener;
        }

        public void
            run()
        {
            BlinkStateScheduler.this.listeners.remove(this.listener);
            this.listener.setBlinkState(false);
        }
        
    }
    
    private final class
        ChangeState
        implements Runnable
    {
        
        public void
            run()
        {
            BlinkStateScheduler.this.currentState =
                !BlinkStateScheduler.this.currentState;
            for (final BlinkStateListener listener  : listeners)
            {
                listener.setBlinkState(BlinkStateScheduler.this.currentState);
            }
            BlinkStateScheduler.this.scheduleStateChange();
        }
        
    }
    
    // Member variables ---------------------------------------------------
    
    private final ScheduledExecutorService  executor;
    private final List<BlinkStateListener>  listeners;
    /**
     * Starts false, so the first toggle, one second after construction, turns the blink on.
     */
    private boolean                         currentState;
    
    /**
     * Created when the class loads; its constructor already starts the toggling.
     */
    private static final BlinkStateScheduler    DEFAULT =
        new BlinkStateScheduler();
    
}
