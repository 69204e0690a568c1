/*
 * Defers each action by a fixed delay on one scheduler thread shared by all instances, so actions
 * of every instance run one at a time. The map holds the newest waiting action per key, and the
 * comparator judges each later arrival for that key against it.
 */
package com.norteto.util.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each action after a delay. When a new action arrives for a key whose previous action is
 * still waiting, the comparator decides which of the two are run.
 */
public final class ActionSimplifier<K, P> {

    public enum ComparationResult { KEEP_OLD, KEEP_NONE, KEEP_BOTH }

    @FunctionalInterface
    public interface Comparator<K, P> {
        ComparationResult compare(K key, P older, P newer);
    }

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            EvenMoreExecutors.namedThreadFactory("ActionSimplifier", EvenMoreExecutors.mainThreadGroup()));

    private final long delay;
    private final TimeUnit unit;
    private final Comparator<K, P> comparator;
    /** The latest waiting action per key. */
    private final Map<K, Pending> pending = new HashMap<>();

    public ActionSimplifier(long delay, TimeUnit unit, Comparator<K, P> comparator) {
        this.delay = delay;
        this.unit = unit;
        this.comparator = comparator;
    }

    public synchronized void execute(K key, P param, Runnable action) {
        final Pending old = pending.get(key);
        if (old != null) {
            switch (comparator.compare(key, old.param, param)) {
                case KEEP_OLD:
                    return;
                case KEEP_NONE:
                    // A scheduled task cannot be taken back here, so the flag makes it return
                    // without running when its time comes; the newer action is not scheduled
                    // either.
                    old.cancelled = true;
                    pending.remove(key);
                    return;
                default:
                    break;
            }
        }
        // With KEEP_BOTH the older action stays scheduled and still runs. For example, with a 500
        // ms delay, calls at 0 and 100 ms run at 500 and 600 ms.
        final Pending p = new Pending(key, param, action);
        pending.put(key, p);
        EXECUTOR.schedule(p, delay, unit);
    }

    private final class Pending implements Runnable {
        private final K key;
        private final P param;
        private final Runnable action;
        private boolean cancelled;

        Pending(K key, P param, Runnable action) {
            this.key = key;
            this.param = param;
            this.action = action;
        }

        @Override
        public void run() {
            synchronized (ActionSimplifier.this) {
                if (cancelled) {
                    return;
                }
                // The entry is removed only if it is still this one, so a newer waiting action for
                // the key stays visible to the comparator.
                if (pending.get(key) == this) {
                    pending.remove(key);
                }
            }
            // The action runs outside the lock, so other threads can call execute while it works.
            action.run();
        }
    }
}
