/*
 * Decides whether the registered license is valid, and on each check publishes or clears the
 * serial in a system property.
 */
package com.norteto.cms.license.light.core;

import com.norteto.cms.license.spi.ValidationProvider;

import java.util.Date;

import org.openide.util.lookup.Lookups;

public class LicenseValidationProvider implements ValidationProvider {

    private static final String PROP = "com.norteto.cms.license.key"; // NOI18N
    private final LicenseCrypto license;

    public LicenseValidationProvider() {
        this.license = (LicenseCrypto) Lookups.forPath("com-norteto-cms").lookup(LicenseCrypto.class); // NOI18N
    }

    @Override
    public boolean validate() {
        // The property is rewritten on every call. It is removed when the serial fails the format
        // or checksum test, which includes trial licenses.
        if (license.isSerialValid()) {
            System.setProperty(PROP, license.getSerial());
        } else {
            System.clearProperty(PROP);
        }

        // A trial also needs an expiration above the floor that is still in the future. &&
        // short-circuits, so verify() runs only after those pass; other licenses are judged on the
        // signature alone.
        if (license.isTrial()) {
            // we need to check expiration date
            return license.isExpirationValid() && license.getExpiration().after(new Date()) && license.verify();
        } else {
            return license.verify();
        }
    }
}
