/*
 * Turns notifier events from one source into a timed alarm flag on a listener. Each matching event
 * switches the alarm on, and it switches off ten seconds after the last such event. register and
 * unregister attach the helper to the notifier of the source's parent. notificationReceived passes
 * state changes to the Swing event thread and schedules an off-check on a scheduler that all
 * helpers share. An event counter ties each check to its event, so only the check for the newest
 * event clears the alarm.
 */
package com.norteto.cms.ui.device.alarms;

import com.norteto.cms.device.api.Notifier;
import com.norteto.cms.device.api.NotifierEvent;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.api.NotifierListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

public final class
    AlarmStateHelper
    implements NotifierListener
{

    private final NotifierEventSource source;
    /**
     * Held weakly so this helper does not keep its listener alive; the caller must hold its own
     * strong reference, and once the listener is collected the next event unregisters the helper.
     */
    private final WeakReference<AlarmStateListener> listener;
    private final AtomicLong counter;
    
    public
        AlarmStateHelper(
            final NotifierEventSource   source,
            final AlarmStateListener    listener)
    {
        this.source     = source;
        this.listener   = new WeakReference<AlarmStateListener>(listener);
        this.counter    = new AtomicLong();
    }

    public void
        register()
    {
        final Notifier  notifier    = this.source.getParent().getNotifier();
        // A parent without a notifier leaves the helper unattached, with no error.
        if (null != notifier)
        {
            notifier.addNotifierListener(this);
        }
    }

    public void
        unregister()
    {
        final Notifier  notifier    = this.source.getParent().getNotifier();
        if (null != notifier)
        {
            notifier.removeNotifierListener(this);
        }
    }
    
    // NotifierListener implementation ------------------------------------

    public void
        notificationReceived(
            final NotifierEvent event)
    {
        if (null == this.listener.get())
        {
            this.unregister();
        }
        else
        {
            // Events from other sources reach the same notifier and are ignored here.
            if (this.source.equals(event.getSource()))
            {
                SwingUtilities.invokeLater(new UpdateAlarmState(true));

                // Example: events at 0 s and 4 s get ids 1 and 2; the check at 10 s sees counter
                // 2, not 1, and does nothing, while the check at 14 s matches and clears the
                // alarm.
                final long  id  = this.counter.incrementAndGet();

                EXECUTOR_SERVICE.schedule(
                    new CheckAlarmState(id),
                    ALARM_DURATION_MS,
                    TimeUnit.MILLISECONDS);
            }
        }
    }
    
    // Constants ----------------------------------------------------------

    private static final long   ALARM_DURATION_MS   = 10000;

    /**
     * A single thread for all helpers: off-checks run one after another and only compare counters
     * before posting to the event thread.
     */
    private static final ScheduledExecutorService   EXECUTOR_SERVICE    =
        Executors.newSingleThreadScheduledExecutor();

    // Inner helper classes -----------------------------------------------

    private class
        UpdateAlarmState
        implements Runnable
    {

        private final boolean   state;

        UpdateAlarmState(
            final boolean   state)
        {
            this.state  = state;
        }

        public void
            run()
        {
            final AlarmStateListener    value   =
                AlarmStateHelper.this.listener.get();
            if (null != value)
            {
                value.setAlarmState(this.state);
            }
        }

    }

    private class
        CheckAlarmState
        implements Runnable
    {

        private final long  eventCount;
        
        CheckAlarmState(
            final long  eventCount)
        {
            this.eventCount = eventCount;
        }
        
        public void
            run()
        {
            if (AlarmStateHelper.this.counter.get() == this.eventCount)
            {
                SwingUtilities.invokeLater(new UpdateAlarmState(false));
            }
        }
        
    }

}
