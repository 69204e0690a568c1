package com.norteto.cms.core.backup.util;

import com.norteto.cms.core.backup.impl.BackupCons;
import com.norteto.cms.core.utils.VersionInfo;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.util.WorldUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.openide.modules.Places;

/**
 * Helpers that stage backup content into a directory and open archives for restore.
 */
public class ZipUtils {

    /**
     * Serialize world model to XML into the world.xml file
     * @return true if all done well
     */
    public static boolean loadWorld(File outDir) {
        try {
            // The world is serialized fully into memory before world.xml is created, so a
            // serialization failure leaves no partial file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Devices.toXml(WorldUtils.getWorld(), baos);
            File world = new File(outDir, BackupCons.WORLD_FILE);
            try (FileOutputStream out = new FileOutputStream(world)) {
                out.write(baos.toByteArray());
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copy the media directory into the output directory
     * @return true if all done well
     */
    public static boolean loadMedia(File outDir) {
        File mediaDir = new File(Places.getUserDirectory(),BackupCons.MEDIA_DIR);
        // A missing or empty media directory is not an error. Nothing is copied and the archive
        // gets no media entry.
        if (mediaDir.isDirectory() && mediaDir.listFiles().length > 0) {
            try {
                // Creates outDir/media, matching the entry names restore extracts.
                FileUtils.copyDirectoryToDirectory(mediaDir, outDir);
            } catch (IOException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write application info into the app.conf file
     *
     * @return true if all has done well
     */
    public static boolean loadMetadata(File outDir) {
        Properties appProperties = new Properties();
        appProperties.setProperty("app.name", VersionInfo.getAppName());
        appProperties.setProperty("installer.version.short", VersionInfo.getShortVersion());
        appProperties.setProperty("installer.version.full", VersionInfo.getFullVersion());
        File conf = new File(outDir, BackupCons.CONFIG_FILE);
        // Properties.store writes ISO 8859-1 with escapes, after the comment and a timestamp line.
        try (OutputStream out = new FileOutputStream(conf)) {
            appProperties.store(out, "Application info");
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Check the archive password
     *
     * @param zipPath      - the source path
     * @param password     - the user password
     * @return ZipFile, or null if the password is incorrect
     */
    public static ZipFile checkPassword(final String zipPath, String password) {
        // The password is only checked when an entry is opened, so opening the first entry forces
        // the check. An unencrypted archive passes with any password.
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(zipPath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            // An archive with no entries makes get(0) throw IndexOutOfBoundsException, which is
            // not caught here.
            ZipInputStream entryIn = zipFile.getInputStream((FileHeader) zipFile.getFileHeaders().get(0));
            try {
                entryIn.close();
            } catch (IOException ex) {
                // The entry was opened, so the password was accepted; a close error does not change that.
            }
        } catch (ZipException ex) {
            zipFile = null;
        }
        return zipFile;
    }

}
