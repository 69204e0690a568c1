/*
 * On module start-up, restored() looks up the LicenseCrypto registered under the application path
 * and discards the result, then schedules the trial nag screen and then the updater.
 */
package com.norteto.cms.license.light;

import com.norteto.cms.license.g2.ui.TrialNagscreen;
import com.norteto.cms.license.g2.ui.Updater;
import com.norteto.cms.license.light.core.LicenseCrypto;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class Installer extends ModuleInstall {

    public void restored() {
        // Instantiate the license registered under the application path
        Lookup lookup = Lookups.forPath("com-norteto-cms"); // NOI18N
        lookup.lookup(LicenseCrypto.class);

        TrialNagscreen.schedule();
        Updater.schedule();
    }

}
