/*
 * Backs up and restores the application's state as AES-256 encrypted zip archives. Each job runs
 * on a pool thread and reports a localized message and a success flag through the callback. Saving
 * stages the world XML, the media directory and an app info file in a fresh temporary directory
 * via ZipUtils, zips that directory into destDir, then deletes it. Restoring checks the password
 * with ZipUtils.checkPassword, closes device connections and saves the archived world, then
 * replaces the media folder under the user directory. Both paths build the archive password the
 * same way, and restore records in a system property whether a restart is wanted.
 */
package com.norteto.cms.core.backup.impl;

import com.google.common.base.Preconditions;
import com.norteto.cms.core.backup.Backup;
import com.norteto.cms.core.backup.util.ZipUtils;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.persistence.Persistence;
import com.norteto.cms.device.util.WorldUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.openide.modules.Places;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupImpl implements Backup {

    private static final Logger log = LoggerFactory.getLogger(BackupImpl.class);

    /**
     * A cached pool, so the synchronized save and restore hold the lock only while submitting; the
     * jobs themselves may run at the same time.
     */
    private final Executor executor;

    public BackupImpl() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Resolves the entry name against the absolute, normalized base and accepts it only if it
     * stays strictly inside. With base /u, "media/a.png" gives /u/media/a.png and passes, while
     * "media/../../x" gives /x and fails.
     */
    private static boolean isWithin(File baseDir, String entryName) {
        java.nio.file.Path base = baseDir.toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = base.resolve(entryName).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * createTempFile reserves a unique name; deleting that file and calling mkdir turns the path
     * into an empty directory. Returns null if the temp file cannot be created.
     */
    public File newTmpDir() {
        File outDir = null;
        try {
            outDir = File.createTempFile("tmp", "");
            outDir.delete();
            outDir.mkdir();

        } catch (IOException ex) {
            log.error("Error: Initialization of the backup directory");
        }
        return outDir;
    }

    @Override
    public synchronized void save(final String destDir, final String filename,
                     final char[] password, final BackupCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File outDir = newTmpDir();
                boolean success = false;
                // The archive name is the filename with the epoch milliseconds appended, e.g.
                // destDir "/b", filename "cms" and time 12345 give "/b/cms12345.bak".
                final String zipPath = String.format("%s/%s%s.bak", destDir, filename, new Date().getTime());
                // These checks run on the worker thread, so a failing one throws there and the
                // callback is not called.
                Preconditions.checkArgument(outDir.isDirectory());
                Preconditions.checkArgument(new File(destDir).isDirectory());
                Preconditions.checkNotNull(password);
                // A fixed suffix is appended to the user's password; restore appends the same
                // suffix, or the password check would reject the archive.
                String pass = String.format("%s%s",new String(password),"BACKUP_SALT_PLACEHOLDER");
                ZipParameters params = new ZipParameters();
                params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                params.setEncryptFiles(true);
                params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                params.setPassword(pass);
                // Without the root folder, entries are named relative to the staging directory,
                // such as "media/...", which is what restore matches on.
                params.setIncludeRootFolder(false);
                boolean resultWorld = ZipUtils.loadWorld(outDir);
                boolean resultMedia = ZipUtils.loadMedia(outDir);
                boolean resultConfig = ZipUtils.loadMetadata(outDir);
                // The archive is written only if all three staging steps succeed; otherwise
                // success stays false and the callback gets the failure message.
                if (resultWorld && resultMedia && resultConfig) {
                    try {
                        // false means the archive is not split, so the split length of 0 plays no
                        // part.
                        new ZipFile(zipPath).createZipFileFromFolder(outDir, params, false, 0);
                        success = true;
                    } catch (ZipException ex) {
                        //NOP
                    } finally {
                        FileUtils.deleteQuietly(outDir);
                    }

                }
                FileUtils.deleteQuietly(outDir);
                if (callback != null) {
                    // On success the message is the localized text, a newline, then the archive
                    // path.
                    callback.result((success) ?    String.format("%s\n%s",NbBundle.getMessage(BackupImpl.class, "CTL_BackupMessageSuccess"), zipPath) :
                                            NbBundle.getMessage(BackupImpl.class, "CTL_BackupMessageFail"), success);
                }
            }
        });
    }

    @Override
    public synchronized void restore (
                                final String zipPath,
                                final char[] password,
                                final BackupCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File tmpDir = newTmpDir();
                boolean imported = false;
                ZipFile zipFile;
                File source = new File(zipPath);
                Preconditions.checkArgument(tmpDir.isDirectory());
                Preconditions.checkArgument(source.exists());
                Preconditions.checkNotNull(password);
                String pass = String.format("%s%s", new String(password), "BACKUP_SALT_PLACEHOLDER");
                // checkPassword returns null for a wrong password or any zip error; imported then
                // stays false, and the callback reports a wrong password.
                if ((zipFile = ZipUtils.checkPassword(zipPath, pass)) != null) {
                    final File destDir = Places.getUserDirectory();
                    try {
                        List <FileHeader> fileHeaders = zipFile.getFileHeaders();
                        for (FileHeader header : fileHeaders) {
                            // Only the world entry triggers this block. Every device connection is
                            // disposed before the world is replaced, and the loop stops after the
                            // first match.
                            if(header.getFileName().equals(BackupCons.WORLD_FILE)){
                                List<DeviceOrPanel> deviceList = WorldUtils.deviceOrPanelList();
                                for(DeviceOrPanel dp : deviceList){
                                    ConnectionManager.getDefault().disposeNow(dp);
                                }
                                ZipInputStream zipInputStream = zipFile.getInputStream(header);
                                WorldFolder wf = null;
                                try {
                                    wf = Devices.fromXml(zipInputStream);
                                    if (wf != null) {
                                       Persistence persistence = Lookup.getDefault().lookup(Persistence.class);
                                       persistence.saveWorld(wf);
                                    }
                                } catch (Exception ex) {
                                    tmpDir.delete();
                                    System.setProperty("com.norteto.cms.restart", "true");
                                    if (callback != null) {
                                        callback.result(NbBundle.getMessage(BackupImpl.class, "CTL_RestoreMessIncompatible"), imported);
                                    }
                                    return;
                                }
                                break;
                            }
                        }
                        // The root zone is disposed whether or not the archive held a world entry.
                        WorldUtils.getWorld().getRootZone().dispose();
                        // Existing media files are force-deleted so the restored set replaces the
                        // old one rather than merging with it. listFiles returns null when the
                        // folder is missing, and a failed delete is skipped.
                        File[] files = new File(destDir, BackupCons.MEDIA_DIR).listFiles();
                        if(files != null)
                            for(File f : files){
                                try {
                                    FileDeleteStrategy.FORCE.delete(f);
                                } catch (IOException ex) {
                                    //NOP
                                }
                            }
                        // Only the "media/" directory entry and entries whose names start with
                        // "media" are extracted, so the world and config entries never land in the
                        // user directory. isWithin keeps each extracted path inside that
                        // directory.
                        for (FileHeader header : fileHeaders) {
                            switch (header.getFileName()) {
                                case "media/":
                                    if(header.isDirectory()){
                                        zipFile.extractFile(header, destDir.getPath());
                                        UnzipUtil.applyFileAttributes(header, new File(destDir, header.getFileName()));
                                    }
                                    break;
                                default:
                                    if(header.getFileName().startsWith("media") && isWithin(destDir, header.getFileName())){
                                        zipFile.extractFile(header, destDir.getPath());
                                        UnzipUtil.applyFileAttributes(header, new File(destDir, header.getFileName()));
                                    }
                                    break;
                            }
                        }
                        imported = true;
                    } catch (ZipException ex) {
                        log.error("Error: Restore of the backup archive", ex);
                        System.setProperty("com.norteto.cms.restart", "true");
                        if (callback != null) {
                            callback.result(NbBundle.getMessage(BackupImpl.class, "CTL_RestoreMessIncompatible"), false);
                        }
                        return;
                    } finally {
                        tmpDir.delete();
                    }
                }
                // Restart is requested only when the import completed.
                System.setProperty("com.norteto.cms.restart", String.valueOf(imported));
                if (callback != null) {
                    callback.result(imported ? NbBundle.getMessage(BackupImpl.class, "CTL_RestoreMessageSuccess")
                                        : NbBundle.getMessage(BackupImpl.class, "CTL_RestoreWrongPassword"), imported);
                }
            }
        });
    }

}
