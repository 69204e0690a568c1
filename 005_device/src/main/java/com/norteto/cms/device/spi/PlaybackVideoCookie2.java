package com.norteto.cms.device.spi;

/**
 * Cookie that is logically extension to PlaybackVideoCookie.
 *
 */
public interface PlaybackVideoCookie2 extends PlaybackVideoCookie {
    /**
     * Flag for multichannel device. Multichannel means that video interpreter
     * is multichannel as well.
     *
     * @return true if multichannel
     */
    boolean isMultiChannel();
}
