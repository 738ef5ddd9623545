package net.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hashes as lower-case hex SHA-256, the format that hash comparisons expect.
 */
public class HashUtils {

	public static String calcFileHash(final File file) throws IOException, NoSuchAlgorithmException {
		try (InputStream in = new FileInputStream(file)) {
			return calcHash(in, null);
		}
	}

	/**
	 * Hashes the stream up to its end, copying it to copy where that is not null.
	 */
	public static String calcHash(final InputStream in, final OutputStream copy) throws IOException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		final byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			digest.update(buffer, 0, len);
			if (copy != null) {
				copy.write(buffer, 0, len);
			}
		}
		final StringBuilder hex = new StringBuilder();
		for (final byte b : digest.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
