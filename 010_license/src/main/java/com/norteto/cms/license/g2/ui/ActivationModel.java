/*
 * Holds the state behind the activation dialog. It copies the globally registered LicenseCrypto
 * into a private working copy, lets the user change that copy's serial or load a signed license
 * into it, and judges the result against both the installed level and the level the LevelPicker
 * requires. Nothing reaches the global license until commit() succeeds, which copies serial,
 * expiration and signature over, saves them and then triggers revalidation.
 */
package com.norteto.cms.license.g2.ui;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.light.LightDao;
import com.norteto.cms.license.light.core.ApplicationLevel;
import com.norteto.cms.license.light.core.ApplicationType;
import com.norteto.cms.license.light.core.LevelPicker;
import com.norteto.cms.license.light.core.LicenseCrypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.openide.util.Exceptions;
import org.openide.util.lookup.Lookups;

public class ActivationModel {
    /**
     * Base address; downloadLic appends the working license's ID to build the request.
     */
    private final static String SERVER_URL = "http://activation.example/reg.php?code=";

    private final ApplicationType appType;
    /**
     * The installed license: read in the constructor and written only by commit().
     */
    private final LicenseCrypto globalLicense;
    /**
     * Snapshot taken at construction; later changes to the global license are seen only by a new
     * model.
     */
    private final boolean globalValid;
    private final ApplicationLevel globalLevel;
    /**
     * Working copy edited by the dialog, starting with the global model and internal state.
     */
    private final LicenseCrypto license;
    /**
     * Supplies the minimum level for this application type.
     */
    private final LevelPicker required;
    
    public ActivationModel() {
        this(Lookups.forPath("com-norteto-cms").lookup(LicenseCrypto.class), new LevelPicker());
    }
    
    /**
     * globalLicense must be non-null: its model, verify() result and level are read once here.
     */
    ActivationModel(LicenseCrypto globalLicense, LevelPicker levelPicker) {
        
        this.globalLicense = globalLicense;
        this.appType = ApplicationType.fromModel(globalLicense.getModel());
        this.globalValid = globalLicense.verify();
        
        // An unverified installed license counts as DEMO whatever serial it carries.
        this.globalLevel = this.globalValid ?
                ApplicationLevel.fromSerial(appType, globalLicense.getSerial()) 
                : ApplicationLevel.DEMO;
        
        this.license = new LicenseCrypto();
        this.license.setModel(globalLicense.getModel());
        this.license.copyInternalStateFrom(globalLicense);
        // Only a valid installed serial is carried over to the working copy.
        if (globalLicense.isSerialValid())
            this.license.setSerial(globalLicense.getSerial());
        
        this.required = levelPicker;
    }
    
    /**
     * Recomputed from the working serial on every call, so it follows each setSerial.
     */
    private ApplicationLevel level() {
        return ApplicationLevel.fromSerial(appType, license.getSerial());
    }
    
    /**
     * A serial whose level resolves to DEMO is rejected even when its format passes.
     */
    public boolean isSerialValid() {
        return license.isSerialValid() && level() != ApplicationLevel.DEMO;
    }

    /**
     * True once a verified license with a valid serial is installed, so the dialog is changing an
     * existing activation rather than making the first one.
     */
    public boolean isUpgrade() {
        return globalValid && globalLicense.isSerialValid();
    }
    
    /**
     * A serial below the picker's level is refused in every case. Example: on first activation a
     * serial at or above the required level gives true; during an upgrade, retyping the installed
     * serial gives true, while a different serial needs a level strictly above globalLevel.
     */
    public boolean isGuiEnabled() {
        
        if (!isSerialValid()) return false;
        
        // non posso scendere di livello
        ApplicationLevel autoLevelPicked = required.level(appType);
        if (level().compareTo(autoLevelPicked) < 0) return false;
        
        if (!isUpgrade()) return true;
        if (license.getSerial().equals(globalLicense.getSerial())) return true; // se sono uguali consenti la GUI
        
        return level().compareTo(globalLevel) > 0;
    }

    /**
     * Returns false during upgrades, so the too-low message appears only on first activation.
     */
    public boolean isSerialValidButLevelTooLow() {
        if (!isSerialValid()) return false;
        if (isUpgrade()) return false; // l'upgrade non può interdire la GUI
        
        return level().compareTo(required.level(appType)) < 0;
    }
    
    /**
     * Mirrors the last test of isGuiEnabled: a different serial at the same or a lower level than
     * the installed one.
     */
    public boolean isSerialValidButDowngrading() {
        if (!isSerialValid()) return false;
        if (!isUpgrade()) return false; // non è un upgrade
        
        if (license.getSerial().equals(globalLicense.getSerial())) return false; // elimina il caso in cui sia uguale
            
        return level().compareTo(globalLevel) <= 0; // <= per impedire upgrade allo stesso livello
    }

    public String getSerial() {
        return license.getSerial();
    }

    public void setSerial(String serial) {
        // Keeps only A-Z and 2-7 after upper-casing, so dashes added by the text filter and
        // lower-case input are accepted; e.g. "abcd-efgh" becomes "ABCDEFGH", and input with
        // nothing left clears the serial to null.
        String sanitized = StringUtils.defaultString(serial).toUpperCase().replaceAll("[^A-Z2-7]", "");
        if (sanitized.isEmpty())
            license.setSerial(null);
        else
            license.setSerial(sanitized);
    }

    /**
     * Relative file name built from the license model, offered as the chooser's suggestion.
     */
    public File getSaveDefault() {
        return new File(license.getModel()+".id");
    }

    /**
     * Writes the working copy's ID; an IOException is only reported, so callers cannot tell the
     * save failed.
     */
    public void saveId(File file) {
        String id = license.getId();
        try {
            FileUtils.writeStringToFile(file, id);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    public File getLoadDefault() {
        return new File(license.getModel()+".lic");
    }

    /**
     * Loads into the working copy only; a read failure is reported and loadLicence is then not
     * called.
     */
    public void loadLic(File file) {
        try {
            String content = FileUtils.readFileToString(file);
            license.loadLicence(content);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Connects on the calling thread and blocks until the whole response is read; a failure to
     * connect or read is reported and skips loadLicence.
     */
    public void downloadLic() {
        try {
            String url = SERVER_URL+license.getId();
            InputStream is = new URL(url).openStream();
            String content = IOUtils.toString(is);
            
            license.loadLicence(content);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Refuses when the serial is not acceptable to the GUI or the working copy does not verify;
     * after a true return the global license and its saved state hold the new serial, expiration
     * and signature.
     */
    public boolean commit() {
        if (!isGuiEnabled())    return false;
        if (!license.verify())  return false;
        
        globalLicense.setSerial(license.getSerial());
        globalLicense.setExpiration(license.getExpiration());
        globalLicense.setSignature(license.getSignature());
        
        LightDao dao = new LightDao();
        dao.saveState(globalLicense);
        
        // Called only after saveState, so both refreshes run against the updated global license.
        License.validation().revalidate();
        License.tokens().reinitialize();
        return true;
    }
  
}
