/*
 * Startup entry point: imports data from an earlier user directory, checks the login, and only on
 * success restores backed-up configuration and starts the application on a new thread.
 */
package com.norteto.cms.core.startup;

import com.norteto.cms.core.startup.files.BackupConfiguration;
import com.norteto.cms.core.startup.files.UserDirectory;

public class Main {

    public static void main(String[] args) {

        // Import data from old version
        new UserDirectory().importFromOldVersion();

        // Check login
        if (new CmdLineParser().parse(args).canStartApp()) {
            new BackupConfiguration().restore();
            new Thread(new App(args)).start();
        }
    }
    
    private Main() { }

}
