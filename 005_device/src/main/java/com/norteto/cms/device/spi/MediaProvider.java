package com.norteto.cms.device.spi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide streams for links in event information.
 *
 */
public interface MediaProvider {

    /**
     * Get data as stream by all event's keys that end with "video_url".
     *
     * @param key one of "video_url", "snd_url", "img_full_res", "head_img_url",
     * "rear_img_url", "front_ref_img_url", "rear_ref_img_url", "front_ovr_img_url",
     * "rear_ovr_img_url" or other that will be introduced in the future.
     * @return stream of data or null if there is no data.
     */
    InputStream fetchMedia(String key) throws IOException;
}
