/*
 * Creates executors that each keep their own FIFO queue and, through a running flag, have at most
 * one task of that queue in the shared worker pool at a time. Tasks of one executor therefore
 * never overlap, while different executors proceed in parallel. A delayed task waits on the single
 * scheduler thread and is then appended to its executor's queue just as execute would append it.
 * shutdown only blocks new submissions and cancels delayed tasks as their time comes; tasks
 * already queued still run.
 */
package com.norteto.util.thread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes serial executors: each runs its tasks one at a time in FIFO order, all of them on one
 * shared pool of at most {@code max} workers; delays are timed by one shared scheduler thread.
 */
public class SingleQueueScheduledExecutorServiceFactory {

    private static final Logger LOG = Logger.getLogger(SingleQueueScheduledExecutorServiceFactory.class.getName());

    private final ThreadPoolExecutor workers;
    private final ScheduledThreadPoolExecutor scheduler;

    public SingleQueueScheduledExecutorServiceFactory(int core, int max, long keepAlive, TimeUnit unit,
            ThreadFactory workerTF, ThreadFactory schedulerTF) {
        // With an unbounded queue the pool never grows past its core size, so core = max and
        // idle core threads time out.
        workers = new ThreadPoolExecutor(Math.max(core, max), Math.max(core, max), keepAlive, unit,
                new LinkedBlockingQueue<Runnable>(), workerTF);
        // Both sizes are max(core, max). For example, core 2 and max 8 give 8 threads, each of
        // which exits after keepAlive of idle time.
        workers.allowCoreThreadTimeOut(true);
        scheduler = new ScheduledThreadPoolExecutor(1, schedulerTF);
        // Cancelled timers leave the scheduler queue at once instead of waiting for their time.
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public ScheduledExecutorService newSingleQueueScheduledExecutorService() {
        return new SingleQueue();
    }

    private final class SingleQueue extends AbstractExecutorService implements ScheduledExecutorService {

        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private final Set<Delayed<?>> delayed = new HashSet<>();
        private boolean running;
        private boolean shutdown;

        @Override
        public synchronized void execute(Runnable command) {
            if (shutdown) throw new RejectedExecutionException("Shut down");
            tasks.add(command);
            // Only the first task after an idle spell submits runNext; later ones just queue,
            // which keeps this executor serial.
            if (!running) {
                running = true;
                workers.execute(this::runNext);
            }
        }

        /** Runs one task, then hands the rest back to the pool so that queues share the workers. */
        private void runNext() {
            Runnable r;
            synchronized (this) {
                r = tasks.poll();
                if (r == null) {
                    running = false;
                    // Wakes awaitTermination so it rechecks isTerminated.
                    notifyAll();
                    return;
                }
            }
            try {
                // The task runs outside the lock, so it and other threads can submit meanwhile. A
                // RuntimeException is logged and the next task still runs.
                r.run();
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
            synchronized (this) {
                if (tasks.isEmpty()) {
                    running = false;
                    notifyAll();
                } else {
                    // Resubmitting instead of looping lets tasks of other queues waiting in the
                    // pool run between this queue's tasks.
                    workers.execute(this::runNext);
                }
            }
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return schedule(Executors.callable(command), delay, unit);
        }

        @Override
        public synchronized <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            if (shutdown) throw new RejectedExecutionException("Shut down");
            final Delayed<V> task = new Delayed<>(callable);
            delayed.add(task);
            task.timer = scheduler.schedule(() -> {
                synchronized (SingleQueue.this) {
                    // A failed removal means the task was cancelled or collected by shutdownNow,
                    // so it must not run. The execute call below reenters the lock this thread
                    // already holds.
                    if (!delayed.remove(task)) return;
                    if (shutdown) {
                        task.cancel(false);
                        return;
                    }
                    // The delay ends when the task is queued, so a busy queue can start it later
                    // than requested.
                    execute(task);
                }
            }, delay, unit);
            return task;
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void shutdown() {
            shutdown = true;
        }

        @Override
        public synchronized List<Runnable> shutdownNow() {
            shutdown = true;
            // Returns the queued tasks plus every still-delayed one after cancelling it; a task
            // that is already running is not interrupted.
            List<Runnable> ret = new ArrayList<>(tasks);
            tasks.clear();
            for (Delayed<?> d : new ArrayList<>(delayed)) {
                d.cancel(false);
                ret.add(d);
            }
            return ret;
        }

        @Override
        public synchronized boolean isShutdown() {
            return shutdown;
        }

        @Override
        public synchronized boolean isTerminated() {
            // Delayed tasks count until their timer fires or they are cancelled, so after
            // shutdown, termination waits for them too.
            return shutdown && !running && tasks.isEmpty() && delayed.isEmpty();
        }

        @Override
        public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long end = System.nanoTime() + unit.toNanos(timeout);
            while (!isTerminated()) {
                long left = end - System.nanoTime();
                if (left <= 0) return false;
                // timedWait releases the monitor while waiting, so runNext can take it and notify.
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
            return true;
        }

        private final class Delayed<V> extends FutureTask<V> implements ScheduledFuture<V> {

            private volatile ScheduledFuture<?> timer;

            Delayed(Callable<V> callable) {
                super(callable);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The timer is cancelled first so that it does not fire; the removal then makes a
                // firing that has already started skip the task.
                ScheduledFuture<?> t = timer;
                if (t != null) t.cancel(false);
                synchronized (SingleQueue.this) {
                    delayed.remove(this);
                }
                return super.cancel(mayInterruptIfRunning);
            }

            @Override
            public long getDelay(TimeUnit unit) {
                // timer is assigned before schedule returns the task.
                return timer.getDelay(unit);
            }

            @Override
            public int compareTo(java.util.concurrent.Delayed o) {
                return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
            }
        }
    }
}
