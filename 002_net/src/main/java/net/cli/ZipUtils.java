package net.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Unpacks the zip file into the target directory, creating directories as needed and replacing
	 * files that are there.
	 */
	public static void loadDirectory(final File zipFile, final File targetDirectory) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				final File target = new File(targetDirectory, entry.getName());
				if (entry.isDirectory() == true) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
