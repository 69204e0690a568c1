package com.norteto.cms.device.persistence.derby;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of one-shot delay scheduler specifically for save tasks.
 *
 * During a sequence of quick submits only last will really be called.
 */
public class QuietScheduler {

    private static final Logger log = LoggerFactory.getLogger(QuietScheduler.class);

    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Numbers submissions; a task is stale once a later submit has raised this past the task's
     * index.
     */
    private final AtomicLong counter = new AtomicLong();

    public void dispose() {
        try {
            executor.shutdown();
            // Shutdown still runs already queued delayed tasks; after 3 s, shutdownNow cancels
            // queued ones and interrupts a running one.
            executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            log.error("Termination interrupted", ex);
        } finally {
            if (!executor.isTerminated()) {
                log.warn("Killing non-finished tasks");
            }
            executor.shutdownNow();
        }
    }

    /**
     * Schedule <code>mainTask</code> to run once after <code>delay</code> ms.
     * <code>closingTask</code> is run only after <code>mainTask</code>
     * completes and no newer task has been submitted.
     * <p>
     * During a sequence of quick submits only last will really be called.
     *
     * @param mainTask     main task
     * @param closingTask  closing task to call after mainTask finishes
     * @param delay        delay in ms before running
     * @return Future
     */
    public Future<?> schedule(Runnable mainTask, Runnable closingTask, long delay) {
        return executor.schedule(new QuietTask(mainTask,closingTask), delay,
                TimeUnit.MILLISECONDS);
    }

    private class QuietTask implements Runnable {

        private final Runnable mainTask;
        private final Runnable closingTask;
        private final long index;

        public QuietTask(Runnable mainTask, Runnable closingTask) {
            this.mainTask = mainTask;
            this.closingTask = closingTask;
            // The index is taken at submit time, not at run time.
            index = counter.incrementAndGet();
        }

        @Override
        public void run() {
            log.trace("QuietTask: check if I'm the last submitted");
            // A newer submission exists and its task will do the work; the returned Future still
            // completes normally.
            if (index < counter.get()) {
                log.trace("QuietTask: return before mainTask");
                return;
            }
            mainTask.run();
            log.trace("QuietTask: mainTask completed");
            // A submit during mainTask makes its result stale, so only the newer task runs
            // closingTask.
            if (index < counter.get()) {
                log.trace("QuietTask: return before closingTask");
                return;
            }
            closingTask.run();
            log.trace("QuietTask: closingTask completed");
        }
    }
}
