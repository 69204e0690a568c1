/*
 * Gives access to a CryptoProvider.
 */
package com.norteto.cms.device.spi;

public interface CryptoCookie {
    CryptoProvider getCryptoProvider();
}
