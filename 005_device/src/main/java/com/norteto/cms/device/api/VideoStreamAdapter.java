/*
 * Gives empty bodies for the listener methods so a subclass overrides only the events it needs;
 * streamRestart keeps the interface default, which calls these streamStop and streamStart methods.
 */
package com.norteto.cms.device.api;

import java.nio.ByteBuffer;
import java.util.Date;

/** Adapter per un VideoStreamListener */
public abstract class VideoStreamAdapter implements VideoStreamListener {
    @Override
    public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
    }

    @Override
    public void videolossReceived(Date timestamp) {
    }

    @Override
    public void encryptedVideoReceived(
            ByteBuffer data, String codec, Date timestamp)
    {
    }

    @Override
    public void streamStart() {
    }

    @Override
    public void streamStop() {
    }

    @Override
    public void endOfStream() {
    }
}
