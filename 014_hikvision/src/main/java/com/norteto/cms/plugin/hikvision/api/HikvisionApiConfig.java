/*
 * Holds one flag read once, when the class loads, by parsing the package resource bundle entry
 * eventsUploadValueIfNotAvailable as a boolean.
 */
package com.norteto.cms.plugin.hikvision.api;

import org.openide.util.NbBundle;

public class HikvisionApiConfig {

    public static final Boolean EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE =
            Boolean.parseBoolean(
            NbBundle.getMessage(HikvisionApiConfig.class, "eventsUploadValueIfNotAvailable"));
}
