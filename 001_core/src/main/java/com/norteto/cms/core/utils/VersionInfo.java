/*
 * Static accessors that read the application name and version strings from the NetBeans resource
 * bundle for this class's package.
 */
package com.norteto.cms.core.utils;

import org.openide.util.NbBundle;

public class VersionInfo {
    private VersionInfo() {
    }

    /**
     * A missing key throws MissingResourceException.
     */
    public static String getAppName() {
        return NbBundle.getMessage(VersionInfo.class, "app.name");
    }

    public static String getFullVersion() {
        return NbBundle.getMessage(VersionInfo.class, "version.full");
    }

    public static String getShortVersion() {
        return NbBundle.getMessage(VersionInfo.class, "version.short");
    }
}
