/*
 * Declares an audio source with a byte-chunk callback, start and stop, its AudioFormat and a
 * byte-array decode step.
 */
package com.norteto.cms.device.spi;

import javax.sound.sampled.AudioFormat;

public interface AudioStreamProvider {
    void initialize(AudioStreamCallback callback);
    void start();
    void stop();
    AudioFormat getAudioFormat();
    byte[] decode(byte[] data);

    public interface AudioStreamCallback {
        void dataReceived(byte[] data);
    }
}
