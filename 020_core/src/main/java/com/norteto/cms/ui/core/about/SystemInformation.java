package com.norteto.cms.ui.core.about;

import com.norteto.cms.core.utils.VersionInfo;

/**
 * Facts about the running program, as the About box and the update check report them.
 */
public class SystemInformation {

    public String getVersionNumber() {
        return VersionInfo.getFullVersion();
    }
}
