package com.norteto.util.thread;

import com.google.common.util.concurrent.Uninterruptibles;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/** One dedicated thread that runs the tasks in the order they were handed in. */
public class EventQueueExecutorService implements Executor {

    private final ExecutorService executor;
    private volatile Thread thread;

    public EventQueueExecutorService(final String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    /** Queues the task behind the ones already handed in. */
    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the executor thread and returns when it has run; inline if already there. */
    public void executeNow(Runnable task) {
        if (isExecutorThread()) {
            task.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(task, null);
        executor.execute(f);
        try {
            // An interrupt does not end the wait; it is set again once the task has run.
            Uninterruptibles.getUninterruptibly(f);
        } catch (ExecutionException ex) {
            Throwable c = ex.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new IllegalStateException(c);
        }
    }

    public boolean isExecutorThread() {
        return Thread.currentThread() == thread;
    }
}
