package net.cli;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes a file, or a directory with everything below it. False when the path is missing or
	 * anything could not be deleted.
	 */
	public static boolean deleteCascade(final File path) {
		final File[] children = path.listFiles();
		if (children != null) {
			for (final File child : children) {
				deleteCascade(child);
			}
		}
		return path.delete();
	}
}
