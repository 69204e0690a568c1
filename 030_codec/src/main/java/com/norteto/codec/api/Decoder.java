package com.norteto.codec.api;

import java.awt.image.BufferedImage;

/**
 * Decodes the packets of one stream, in order.
 */
public interface Decoder {

    /**
     * Decodes one packet and draws the picture, scaled, into dst.
     *
     * @return true if a picture was drawn
     */
    boolean consumePacket(byte[] packet, BufferedImage dst);

    void dispose();
}
