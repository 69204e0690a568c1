/*
 * Entry names that the backup writer puts in the archive and the restore reader looks for.
 */
package com.norteto.cms.core.backup.impl;

public interface BackupCons {

    String WORLD_FILE     = "world.xml";

    String CONFIG_FILE    = "app.conf";

    String MEDIA_DIR      = "media";

}
