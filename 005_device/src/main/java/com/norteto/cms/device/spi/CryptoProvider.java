/*
 * Declares a public-key getter, an AES stream for a list of channels over a long from–to range,
 * and a password upload with a matching stop.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CryptoProvider {
    String getPublicKey();
    InputStream getAES(List<Channel> channels, long from, long to) throws IOException;
    void uploadPasswords(InputStream is) throws IOException;
    void stopUploadPasswords();
}
