/*
 * Holds the networking resources that all TVT connections share, created once when the class
 * loads. These are a thread group, a cached thread pool with named threads, a Netty timer and a
 * NIO client socket channel factory.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.util.thread.EvenMoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.channel.socket.nio.NioClientBossPool;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;

public class TvtPluginResources {

    public static final ThreadGroup THREAD_GROUP;
    public static final NioClientSocketChannelFactory CHANNEL_FACTORY;
    public static final HashedWheelTimer NETTY_TIMER;

    private static final int DEFAULT_BOSS_COUNT;
    private static final int DEFAULT_IO_THREADS;
    static {
        DEFAULT_BOSS_COUNT = 1;
        // Worker count is twice the processor count; for example, 4 processors give 8 I/O workers.
        DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;

        THREAD_GROUP = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "plugin-tvt");

        ThreadFactory threadFactory = EvenMoreExecutors.namedThreadFactory("tvt", THREAD_GROUP);
        // The boss and worker pools draw threads from this one executor, so every thread belongs
        // to the plugin's thread group.
        ExecutorService executor = Executors.newCachedThreadPool(threadFactory);

        // The same timer is passed to the boss pool, and it builds its own thread from the same
        // named factory.
        NETTY_TIMER = new HashedWheelTimer(threadFactory);
        CHANNEL_FACTORY = new NioClientSocketChannelFactory(
                new NioClientBossPool(executor, DEFAULT_BOSS_COUNT, NETTY_TIMER, null),
                new NioWorkerPool(executor, DEFAULT_IO_THREADS));
    }
}
