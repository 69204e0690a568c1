/*
 * Receives each chunk of raw audio data delivered by an AudioStream.
 */
package com.norteto.cms.device.api;

public interface AudioStreamListener {
    public void dataReceived(byte[] data);
}
