/*
 * When the module is restored, subscribes the shared RecordFilterMessageListener to Messenger so
 * messages reach the record filter window.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.core.utils.Messenger;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        Messenger.getInstance().addMessageListener(RecordFilterMessageListener.getInstance());
    }

}
