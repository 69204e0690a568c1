/*
 * Builds the plugin's shared threading and network resources once, when the class is first loaded.
 * All threads come from one named factory in a dedicated thread group; one cached pool backs both
 * the Netty boss and worker pools, and the same factory also drives the timer.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.util.thread.EvenMoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.channel.socket.nio.NioClientBossPool;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;

public class DahuaPluginResources {

    public static final ThreadGroup THREAD_GROUP;
    public static final ThreadFactory THREAD_FACTORY;
    public static final NioClientSocketChannelFactory CHANNEL_FACTORY;

    private static final int DEFAULT_BOSS_COUNT = 1;
    /**
     * Twice the processor count, for example 8 worker threads on a 4-core machine.
     */
    private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;

    static {
        THREAD_GROUP = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "plugin-dvrdahua");
        THREAD_FACTORY = EvenMoreExecutors.namedThreadFactory("dvrdahua", THREAD_GROUP);
        // A cached pool grows as needed, so the single boss and all workers can each hold a thread
        // from it.
        ExecutorService executor = Executors.newCachedThreadPool(THREAD_FACTORY);
        HashedWheelTimer timer = new HashedWheelTimer(THREAD_FACTORY);
        NioClientBossPool bossPool = new NioClientBossPool(executor, DEFAULT_BOSS_COUNT, timer, null);
        NioWorkerPool workerPool = new NioWorkerPool(executor, DEFAULT_IO_THREADS);
        CHANNEL_FACTORY = new NioClientSocketChannelFactory(bossPool, workerPool);
    }

    /**
     * Private so the class only serves as a holder of static resources.
     */
    private DahuaPluginResources() {
    }
}
