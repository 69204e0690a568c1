/*
 * Tracks frame timestamps and, once video has run long enough without long gaps, sends the device
 * info to every notifier found through the NetBeans Lookup. After that it clears active, which
 * ends all later processing.
 */
package com.norteto.cms.device.util.certifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

public class DefaultCertifierInfoProvider implements CertifierInfoProvider {

    private final CertifierInfo deviceInfo;
    private final VideoValidator videoValidator;
    private final List<CertifierInfoNotifier> certifierInfoNotifierList;
    private boolean active;

    public DefaultCertifierInfoProvider(String deviceId) {
        deviceInfo = new CertifierInfo(deviceId);
        videoValidator = new VideoValidator();
        certifierInfoNotifierList = new ArrayList();
        // Notifiers are gathered only once, at construction.
        certifierInfoNotifierList.addAll(Lookup.getDefault().lookupAll(CertifierInfoNotifier.class));
        active = true;
    }
    
    @Override
    public CertifierInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void dataReceived(String deviceId, Date date) {
        if (active) {
            certifierInfoNotifierList.forEach((certifierInfoNotifier) -> {
                // The frame is recorded once per notifier, so repeats for the same date add zero
                // delay. With no notifiers nothing is recorded. Once validation passes, later
                // iterations also return true, so every notifier in the list gets the message.
                if (videoValidator.notifyVideoOk(deviceId, date)) {
                    certifierInfoNotifier.sendVideoOkMessage(deviceInfo);
                    active = false;
                }
            });
        }
    }
    
    private class VideoValidator {

        private final Integer MINIMUM_NUMBER_OF_SECONDS = 20;
        private final Integer MAXIMUM_FRAME_DELAY = 3000;

        private final Map<String, Date> lastTS = new HashMap();
        private final Map<String, Long> validationCounter = new HashMap();

        private VideoValidator() {
            super();
        }

        /**
         * Adds the gap since the previous frame when it is at most 3000 ms, and otherwise resets
         * to zero. For example, frames every 1000 ms reach 20000 ms on the 21st frame.
         */
        private synchronized void frameReceived(String deviceId, Date date) {
            if (lastTS.containsKey(deviceId)) {
                long delay = date.getTime() - lastTS.get(deviceId).getTime();
                validationCounter.put(deviceId,
                        delay <= MAXIMUM_FRAME_DELAY
                                ? validationCounter.get(deviceId) + delay
                                : 0);
            } else {
                validationCounter.put(deviceId, new Long(0));
            }
            lastTS.put(deviceId, date);
        }

        /**
         * Passes if any device, not only the one just seen, reaches 20 * 1000 = 20000 ms.
         */
        private synchronized boolean isVideoValidated() {
            for (String deviceId : validationCounter.keySet()) {
                if (validationCounter.get(deviceId) >= MINIMUM_NUMBER_OF_SECONDS * 1000) {
                    return true;
                }
            }
            return false;
        }

        private synchronized boolean notifyVideoOk(String deviceId, Date date) {
            frameReceived(deviceId, date);
            return isVideoValidated();
        }
    }
}
