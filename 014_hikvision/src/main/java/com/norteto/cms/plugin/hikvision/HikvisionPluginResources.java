/*
 * Holds the plugin's shared Netty event loop group, created once when the class loads. Its threads
 * are non-daemon, have normal priority and sit in a plugin thread group under the application's
 * main group.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.util.thread.EvenMoreExecutors;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

public class HikvisionPluginResources {
    public static final ThreadGroup THREAD_GROUP = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "plugin-hikvision");
    public static final NioEventLoopGroup EVENT_LOOP_GROUP;
    static {
        DefaultThreadFactory threadFactory = new DefaultThreadFactory("nioEventLoopGroup", false, Thread.NORM_PRIORITY, THREAD_GROUP);
        // Zero asks Netty for its default number of event loop threads.
        EVENT_LOOP_GROUP = new NioEventLoopGroup(0, threadFactory);
    }
}
