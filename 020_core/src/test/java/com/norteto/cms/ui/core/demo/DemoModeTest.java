/*
 * Checks that DemoMode.schedule starts its daemon "demo-mode" timer thread only when the licence
 * is invalid, and that scheduling alone does not begin the exit. Licence answers validation from a
 * static flag, and revalidate makes each change of that flag take effect.
 */
package com.norteto.cms.ui.core.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.spi.ValidationProvider;

import org.junit.Test;

public class DemoModeTest {

    /** The licence check, registered in META-INF/services. */
    public static class Licence implements ValidationProvider {
        static boolean valid;

        @Override
        public boolean validate() {
            return valid;
        }
    }

    @Test
    public void onlyAnUnlicensedProgramIsScheduledToExit() {
        Licence.valid = true;
        License.validation().revalidate();
        DemoMode.schedule();
        assertFalse(demoTimerRunning());

        Licence.valid = false;
        License.validation().revalidate();
        DemoMode.schedule();
        assertTrue(demoTimerRunning());
        assertFalse(DemoMode.isExiting());
    }

    private static boolean demoTimerRunning() {
        // The timer is found by its thread name among all live threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("demo-mode"));
    }
}
