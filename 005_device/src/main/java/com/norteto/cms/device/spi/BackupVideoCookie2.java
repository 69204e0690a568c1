/*
 * Returns a VideoStreamProvider2 for one channel over a from–to range.
 */
package com.norteto.cms.device.spi;

import java.util.Date;

public interface BackupVideoCookie2 {
    VideoStreamProvider2 getVideoStreamProvider(int channel, Date from, Date to);
}
