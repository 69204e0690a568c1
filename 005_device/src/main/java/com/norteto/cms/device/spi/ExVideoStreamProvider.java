package com.norteto.cms.device.spi;

/**
 * Adds a three-argument setPreferredResolution beside the inherited one; the flag picks maximum or
 * minimum resolution.
 */
@Deprecated
public interface ExVideoStreamProvider extends VideoStreamProvider{
    /**
     * Try to set preferred resolution on device
     * @param width maximum allowed width to set
     * @param height maximum allowed height to set
     * @param preferred - true if prefers maximum resolution(less network traffic 
     *          and devices can use optimal setting(resize) for presentation)
     *          otherwise minimum (normally for backgrounds and minimal streams)
     */
    void setPreferredResolution(int width, int height, boolean preferred);
}
