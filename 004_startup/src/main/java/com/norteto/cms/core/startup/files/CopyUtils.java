/*
 * Deletes and copies whole directory trees depth first with java.nio Files.
 */
package com.norteto.cms.core.startup.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the start-up, on the JDK alone (the boot class path has no other library).
 */
final class CopyUtils {

	/**
	 * Children go first, since only an empty directory can be deleted; listFiles is null for a
	 * plain or missing file, which ends the recursion.
	 */
	static void deleteRecursively(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Files overwrite existing targets and keep their attributes; target files that the source
	 * lacks are left in place.
	 */
	static void copyRecursively(File from, File to) throws IOException {
		if (from.isDirectory()) {
			Files.createDirectories(to.toPath());
			for (String name : from.list()) {
				copyRecursively(new File(from, name), new File(to, name));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	private CopyUtils() { }
}
