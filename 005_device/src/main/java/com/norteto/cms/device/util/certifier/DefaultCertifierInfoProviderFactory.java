/*
 * Builds a new DefaultCertifierInfoProvider for the device on each call, with no caching.
 */
package com.norteto.cms.device.util.certifier;

public class DefaultCertifierInfoProviderFactory {
    
    public static CertifierInfoProvider getCertifierInfoProvider(String deviceId) {
        return new DefaultCertifierInfoProvider(deviceId);
    }
}
