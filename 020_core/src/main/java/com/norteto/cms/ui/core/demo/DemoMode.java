package com.norteto.cms.ui.core.demo;

import com.norteto.cms.license.api.License;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.NotifyDescriptor;
import org.openide.awt.NotificationDisplayer;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Without a valid licence the program runs as a demo: a notice at start, and after
 * demoMinutes (Bundle) a message and exit, with no logout dialog (see isExiting).
 */
public final class DemoMode {
    private static final Logger log = LoggerFactory.getLogger(DemoMode.class);
    private static volatile boolean exiting = false;

    private DemoMode() {
    }

    public static void schedule() {
        if (License.validation().isValid()) {
            return;
        }
        final long minutes = Long.parseLong(NbBundle.getMessage(DemoMode.class, "demoMinutes"));
        log.info("No valid licence: demo mode, exit in {} minutes", minutes);
        WindowManager.getDefault().invokeWhenUIReady(() -> NotificationDisplayer.getDefault().notify(
                NbBundle.getMessage(DemoMode.class, "DemoMode.title"),
                ImageUtilities.loadImageIcon("com/norteto/cms/ui/core/demo/demo.png", true),
                NbBundle.getMessage(DemoMode.class, "DemoMode.start", minutes), null));
        new Timer("demo-mode", true).schedule(new TimerTask() {
            @Override
            public void run() {
                exit();
            }
        }, TimeUnit.MINUTES.toMillis(minutes));
    }

    public static boolean isExiting() {
        return exiting;
    }

    static void exit() {
        log.info("Demo time over");
        exiting = true;
        // Blocks this timer thread until the message is closed; then the program ends.
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                NbBundle.getMessage(DemoMode.class, "DemoMode.end"), NotifyDescriptor.WARNING_MESSAGE));
        LifecycleManager.getDefault().exit();
    }
}
