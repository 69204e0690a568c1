package com.norteto.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread helpers missing from java.util.concurrent.Executors. */
public final class EvenMoreExecutors {

    private EvenMoreExecutors() {
    }

    /** The "main" thread group: the topmost group below the system group. */
    public static ThreadGroup mainThreadGroup() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null && g.getParent().getParent() != null) {
            g = g.getParent();
        }
        return g;
    }

    /** Daemon threads in {@code group} named {@code name-N}. */
    public static ThreadFactory namedThreadFactory(final String name, final ThreadGroup group) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(group, r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
