/*
 * Supplies a device's certifier info and accepts received-data timestamps.
 */
package com.norteto.cms.device.util.certifier;

import java.util.Date;

public interface CertifierInfoProvider {
    CertifierInfo getDeviceInfo();
    void dataReceived(String deviceId, Date date);
}
