package com.norteto.cms.device.spi;

/**
 * Internal name identifies the plugin; localized name is for display only.
 */
public interface Plugin {

    /**
     * Returns internal device name
     *
     * @return internal device name
     */
    String getInternalName();

    /**
     * Returns localized device name
     *
     * @return localized device name
     */
    String getLocalizedName();

}
