package com.norteto.cms.ui.event;

import org.openide.modules.ModuleInstall;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * When the module is restored, reads startNotifierOnBoot from the package bundle as a boolean (any
 * text but "true", in any case, gives false). If it is true, runs NotifierAddAllDeviceAction with
 * a null event once the main window is ready.
 */
public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        
        boolean shouldNotifierBeRunned = Boolean.parseBoolean(NbBundle.getMessage(Installer.class, "startNotifierOnBoot"));

        if (shouldNotifierBeRunned) {
            WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

                @Override
                public void run() {
                    new NotifierAddAllDeviceAction().actionPerformed(null);
                }
            });
        }
    }
}
