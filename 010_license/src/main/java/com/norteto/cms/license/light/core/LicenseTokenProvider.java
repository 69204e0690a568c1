/*
 * Supplies starting token limits from the registered license. On every call it classifies the
 * model and re-verifies the signature. It takes the level from the serial only if verification
 * passes, otherwise DEMO, and hands type and level to TokenTable.
 */
package com.norteto.cms.license.light.core;

import com.norteto.cms.license.spi.TokenProvider;

import org.openide.util.lookup.Lookups;

public class LicenseTokenProvider implements TokenProvider {
    private final LicenseCrypto license;

    /**
     * Package-private so that a specific license can be passed in. The public constructor takes
     * the one registered under the application path.
     */
    LicenseTokenProvider(LicenseCrypto license) {
        this.license = license;
    }

    public LicenseTokenProvider() {
        this((LicenseCrypto) Lookups.forPath("com-norteto-cms").lookup(LicenseCrypto.class)); // NOI18N
    }

    @Override
    public void initializeTokens(TokenSetup setup) {
        ApplicationType type = ApplicationType.fromModel(license.getModel());
        ApplicationLevel level = license.verify() ? ApplicationLevel.fromSerial(type, license.getSerial()) : ApplicationLevel.DEMO;

        new TokenTable(type, level).initializeTokens(setup);
    }
}
