/*
 * On module close, detaches listeners and shuts down the save scheduler.
 */
package com.norteto.cms.device.persistence.derby;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void close() {
        PersistenceManager.getDefault().disposeSaveWorld();
    }

}
