/*
 * Runs the --shutdown option through the platform's command-line handling, then waits up to five
 * seconds for exit to be called on the replacement lifecycle manager.
 */
package com.norteto.cms.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.LifecycleManager;

import static org.junit.Assert.assertTrue;

public class ShutdownProcessorTest {

    /**
     * Has a single count, released by the first exit call; the test thread waits on it.
     */
    static final CountDownLatch EXITED = new CountDownLatch(1);

    /** Registered in the test's META-INF/services in place of the window system's manager. */
    public static final class RecordingLifecycleManager extends LifecycleManager {
        @Override
        public void saveAll() {
        }

        @Override
        public void exit() {
            EXITED.countDown();
        }
    }

    @Test
    public void shutdownOptionExitsTheRunningProgram() throws Exception {
        CommandLine.getDefault().process(new String[]{"--shutdown"});
        assertTrue(EXITED.await(5, TimeUnit.SECONDS));
    }
}
