/*
 * Receives a device's certifier info once its video is validated.
 */
package com.norteto.cms.device.util.certifier;

public interface CertifierInfoNotifier {
    void sendVideoOkMessage(CertifierInfo deviceInfo);
}
