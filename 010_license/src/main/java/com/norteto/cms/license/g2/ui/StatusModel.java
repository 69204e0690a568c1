/*
 * Read-only view of the installed license for the status panel: it classifies the license as
 * licensed, trial or demo and exposes expiration dates, levels and a dashed serial. Signature
 * validity is checked once at construction, while expiry is compared with the current time on each
 * call.
 */
package com.norteto.cms.license.g2.ui;

import com.norteto.cms.license.light.core.ApplicationLevel;
import com.norteto.cms.license.light.core.ApplicationType;
import com.norteto.cms.license.light.core.LevelPicker;
import com.norteto.cms.license.light.core.LicenseCrypto;

import java.util.Date;

import org.openide.util.lookup.Lookups;

public class StatusModel {
    private final LicenseCrypto license;
    private final boolean licenseIsValid;
    private final LevelPicker levelPicker;
    
    public StatusModel() {
        this(Lookups.forPath("com-norteto-cms").lookup(LicenseCrypto.class), new LevelPicker());
    }
    
    StatusModel(LicenseCrypto license, LevelPicker levelPicker) {
        this.license = license;
        this.licenseIsValid = license.verify();
        this.levelPicker = levelPicker;
    }
    
    /**
     * Demo is whatever is neither licensed nor an unexpired trial, including any unverified
     * license.
     */
    public boolean isDemo() {
        return !isLicensed() && !isTrial();
    }

    public boolean isTrial() {
        return licenseIsValid && license.isTrial() && !expired();
    }

    /**
     * Ignores expiration; only trials lose their state when expired.
     */
    public boolean isLicensed() {
        return licenseIsValid && license.isSerialValid();
    }
    
    public Date trialExpiration() {
        return license.isTrial() ? license.getExpiration() : null;
    }

    public boolean trialExpired() {
        return license.isTrial() && expired();
    }

    public ApplicationLevel requiredLevel() {
        ApplicationType type = ApplicationType.fromModel(license.getModel());
        return levelPicker.level(type);
    }

    /**
     * Null when the serial is not valid, so callers check before formatting.
     */
    public Date supportExpiration() {
        return license.isSerialValid() ? license.getExpiration() : null;
    }

    public boolean supportExpired() {
        return license.isSerialValid() && expired();
    }
    
    public ApplicationLevel currentLevel() {
        return ApplicationLevel.fromSerial(
                ApplicationType.fromModel(license.getModel()),
                license.getSerial());
    }
    
    public String serial() {
        // Inserting at 12, then 8, then 4 leaves the lower offsets unshifted; "ABCDEFGHIJKLMNOP"
        // becomes "ABCD-EFGH-IJKL-MNOP". Expects a non-null serial of at least 12 characters.
        StringBuilder builder = new StringBuilder(license.getSerial());
        builder.insert(12, '-');
        builder.insert(8, '-');
        builder.insert(4, '-');
        return builder.toString();
    }

    /**
     * An invalid expiration counts as already expired, and getExpiration() is then not read.
     */
    private boolean expired() {
        return !license.isExpirationValid() || license.getExpiration().before(new Date());
    }
}
