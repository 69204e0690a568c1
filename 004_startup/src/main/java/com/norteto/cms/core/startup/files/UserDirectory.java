/*
 * When a user directory has no db/data yet, copies the database, and the media if needed, from the
 * first earlier directory named in the dbImportList message.
 */
package com.norteto.cms.core.startup.files;

import com.norteto.cms.core.startup.Main;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class UserDirectory {

	private static final Logger log = Logger.getLogger(UserDirectory.class.getName());

	/**
	 * Read once when the class loads, so later changes to netbeans.user are not seen.
	 */
	private static final String USER_DIR = System.getProperty("netbeans.user");

	private static final String DB_DATA = "db/data";
	private static final String MEDIA = "media";

	public void importFromOldVersion() {
		try {
			File db = concat(USER_DIR, DB_DATA);
			if (!db.exists())
			{
				// Entries are comma-separated with surrounding blanks trimmed, and are tried in
				// order.
				for (String prev : NbBundle.getMessage(Main.class, "dbImportList").
							split("\\s*,\\s*")) {
					File prevData = concat(USER_DIR, prev, DB_DATA);
					if (prevData.exists()) {
						/*
						* Import the database.
						* Import the media directory also, if present and needed.
						*/
						log.log(Level.INFO, "Importing database {0}", prevData);
						CopyUtils.copyRecursively(prevData, db);
						File media = concat(USER_DIR, prev, MEDIA);
						File newMedia = concat(USER_DIR, MEDIA);
						// Media is copied only if the old one exists and no new one does, so an
						// existing media directory is never overwritten.
						if (media.exists() && ! newMedia.exists()) {
							log.log(Level.INFO, "Importing media directory {0}", media);
							CopyUtils.copyRecursively(media, newMedia);
						}
						return;
					}
				}
				// Only logs; nothing here creates the database.
				log.log(Level.INFO, "Creating new database {0}", db);
			}
		}
		catch (IOException x) {
			log.info("Error importing database");
			Exceptions.printStackTrace(x);
		}
	}

	private static File concat(String firstDir, String secondDir) throws IOException {
		// The canonical form resolves "..", so entry "../old" under /u/new gives /u/old/db/data.
		return new File(firstDir + "/" + secondDir).getCanonicalFile();
	}

	private static File concat(String firstDir, String secondDir, String thirdDir) throws IOException {
		return new File(firstDir + "/" + secondDir + "/" + thirdDir).getCanonicalFile();
	}
}
