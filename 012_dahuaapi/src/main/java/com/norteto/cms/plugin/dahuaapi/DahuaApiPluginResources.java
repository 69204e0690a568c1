/*
 * Holds plugin-wide threading resources, created when the class loads: a thread group under the
 * application's main group and one single-threaded scheduler. Tasks on the scheduler run one at a
 * time on a thread named after dahuaapi-scheduler.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.util.thread.EvenMoreExecutors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DahuaApiPluginResources {
    public static final ThreadGroup THREAD_GROUP = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "plugin-dahuaapi");
    public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            EvenMoreExecutors.namedThreadFactory("dahuaapi-scheduler", THREAD_GROUP));

    /**
     * Only the static members are used; no instances are made.
     */
    private DahuaApiPluginResources() {}
}
