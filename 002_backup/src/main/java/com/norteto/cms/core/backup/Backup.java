package com.norteto.cms.core.backup;

/**
 * Workspace backup and restore. The implementation returns at once and reports the outcome later
 * through the callback.
 */
public interface Backup {

    /**
     * Called at most once per save or restore with a user-facing message; status true means the
     * operation completed.
     */
    interface BackupCallback {

        /**
         * Callback on result running
         * @param result   - result message
         * @param status   - result action status
         */
        void result(final String result, final boolean status);

    }

    /**
     * Save configuration of the workspace to the zip archive
     *
     * @param destDir     directory to store the resulting zip
     * @param filename    the output zip file name
     * @param password    password for the backup file
     * @param callback    save file callback handler
     */
    void save(final String destDir, final String filename, final char[] password, final BackupCallback callback);

    /**
     * Restore the workspace configuration from a zip backup
     *
     * @param zipPath     the zip source path
     * @param password    the password for restore
     * @param callback    restore callback handler
     */
    void restore(final String zipPath, final char[] password, final BackupCallback callback);

}
