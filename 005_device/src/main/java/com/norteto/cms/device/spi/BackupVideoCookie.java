/*
 * Returns a VideoStreamProvider for one channel over a from–to range.
 */
package com.norteto.cms.device.spi;

import java.util.Date;

public interface BackupVideoCookie {
    VideoStreamProvider getVideoStreamProvider(int channel, Date from, Date to);
}
