/*
 * Lets an older VideoStreamProvider report to a VideoStreamCallback2: byte arrays are wrapped into
 * ByteBuffers without copying, and the codec name, which the old callback lacks, is read from the
 * provider on every data or encrypted frame. Video loss and end of stream pass straight through.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;

import java.nio.ByteBuffer;
import java.util.Date;

public final class VideoStreamCallbackAdapter implements VideoStreamProvider.VideoStreamCallback{

    private final VideoStreamProvider2.VideoStreamCallback2 c;
    private final VideoStreamProvider provider;

    public VideoStreamCallbackAdapter(VideoStreamProvider2.VideoStreamCallback2 c, VideoStreamProvider provider) {
        this.c = c;
        this.provider = provider;
    }
    
    @Override
    public void dataReceived(byte[] data, Date timestamp) {
        c.dataReceived(ByteBuffer.wrap(data), provider.getCodecName(), timestamp);
    }

    @Override
    public void videolossReceived(Date timestamp) {
        c.videolossReceived(timestamp);
    }

    @Override
    public void encryptedVideoReceived(byte[] data, Date timestamp) {
        c.encryptedVideoReceived(ByteBuffer.wrap(data), provider.getCodecName(), timestamp);
    }

    @Override
    public void endOfStream() {
        c.endOfStream();
    }
    
}
