/*
 * Replaces the config directory under the netbeans.user directory with a copy of backup-config
 * when that backup exists.
 */
package com.norteto.cms.core.startup.files;

import java.io.File;
import java.io.IOException;

import org.openide.util.Exceptions;

public class BackupConfiguration {

	private static final String CONFIG_DIR = "config";
	private static final String BACKUP_DIR = "backup-config";

	public void restore() {
		try {
			File user = new File(System.getProperty("netbeans.user"));
			File config = new File(user, CONFIG_DIR);
			File back = new File(user, BACKUP_DIR);
			if (back.exists() && back.isDirectory()) {
				// Removed first so no file missing from the backup remains; an IOException is only
				// printed.
				CopyUtils.deleteRecursively(config);
				CopyUtils.copyRecursively(back, config);
			}
		} catch (IOException x) {
			Exceptions.printStackTrace(x);
		}
	}
}
