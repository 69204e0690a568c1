/*
 * Reports whether a given channel has video loss; the check may throw IOException.
 */
package com.norteto.cms.device.spi;

import java.io.IOException;

public interface VideolossTesterProvider {

    boolean isVideoloss(int channel) throws IOException;
}
