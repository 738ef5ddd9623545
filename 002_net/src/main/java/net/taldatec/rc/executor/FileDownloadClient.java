package net.taldatec.rc.executor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.cli.HashUtils;

/**
 * Downloads a URL with HTTP GET into a stream.
 */
public class FileDownloadClient {

	/**
	 * Writes the body to out and returns its hash in the format of hashFile. A status
	 * other than 200 is an IOException.
	 */
	public String download(final String url, final OutputStream out) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("download failed: " + connection.getResponseCode() + " " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return HashUtils.calcHash(in, out);
			}
		} finally {
			connection.disconnect();
		}
	}
}
