/*
 * Runs IRcExecutor operations directly on this machine with java.io.File and the net.cli helpers.
 * Every method except redirectUrl and getOperatingSystem is synchronized and first pauses for
 * TIMEOUT through wait. This throttles each call, although wait releases the lock during the
 * pause. Exceptions from the helpers are wrapped in IOException. Boolean results are the raw
 * return values of the File methods.
 */
package net.taldatec.rc.executor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.cli.CliUtils;
import net.cli.CommandExecutor;
import net.cli.FileUtils;
import net.cli.HashUtils;
import net.cli.ICommandResultListener;
import net.cli.OperatingSystem;
import net.cli.ZipUtils;
import net.taldatec.rc.executor.beans.RcFile;

public class RcLocalExecutor implements IRcExecutor {

	/**
	 * The pause is in milliseconds. Object.wait gives up the monitor while it waits, so another
	 * caller can enter during the pause and calls are only serialized after it.
	 */
	private final static long TIMEOUT = 100L;

	public RcLocalExecutor() {
		super();
	}

	@Override
	public synchronized Collection<RcFile> listFiles(final String sourcePath) throws IOException {

		final Collection<RcFile> files = new ArrayList<>();
		final File path = new File(sourcePath);

		// wait is legal here only because the method holds this monitor. Without synchronized it
		// would throw IllegalMonitorStateException. An interrupt is swallowed and the interrupted
		// flag stays cleared.
		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// Files carry their length and content hash; directories get length 0 and a null hash. Any
		// hash failure aborts the whole listing with IOException, as does a path that is no directory.
		final File[] list = path.listFiles();
		if (list == null) {
			throw new IOException("cannot list " + sourcePath);
		}
		for (final File file : list) {
			if (file.isFile() == true) {
				try {

					final RcFile rcFile =
							new RcFile(file.getName(), file.lastModified(), file.length(), false, HashUtils.calcFileHash(file));

					files.add(rcFile);

				} catch (final Exception ex) {
					throw new IOException(ex);
				}

			} else {
				// File.isFile is false for directories and also for other non-regular entries, so
				// those entries are reported as directories too.
				try {

					final RcFile rcFile =
							new RcFile(file.getName(), file.lastModified(), 0L, true, null);

					files.add(rcFile);

				} catch (final Exception ex) {
					throw new IOException(ex);
				}
			}
		}

		return files;
	}


	@Override
	public synchronized String hashFile(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// Any exception from hashing, including a runtime one, reaches the caller as IOException.
		try {

			return HashUtils.calcFileHash(path);

		} catch (final Exception ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public synchronized boolean existsFile(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		return path.exists();
	}

	@Override
	public synchronized boolean deleteFile(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// File.delete returns false for a non-empty directory and for a missing path; it does not
		// throw.
		return path.delete();
	}

	@Override
	public synchronized boolean renameFile(final String sourcePath, final String targetPath) throws IOException {

		final File source = new File(sourcePath);
		final File target = new File(targetPath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// File.renameTo is platform-dependent and returns false on failure, for example across
		// file systems.
		return source.renameTo(target);
	}

	@Override
	public synchronized void unzipFile(final String sourcePath, final String targetPath) throws IOException {

		final File source = new File(sourcePath);
		final File target = new File(targetPath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		ZipUtils.loadDirectory(source, target);
	}

	@Override
	public synchronized String downloadFile(final String sourcePath, final String targetUrl) throws IOException {

		final File path = new File(sourcePath);

		// The output file is created or truncated before the download starts. A failed transfer
		// leaves whatever was written, and the hash comes from the client's download result.
		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		String hash = null;
		FileOutputStream fos = null;
		try {

			final FileDownloadClient client = new FileDownloadClient();
			fos = new FileOutputStream(path);
			hash = client.download(targetUrl, fos);

		} catch (final Exception ex) {
			throw new IOException(ex);

		} finally {
			if (fos != null) {
				try { fos.close(); } catch (final IOException ignore) { }
			}
		}

		return hash;
	}

	@Override
	public synchronized void writeFile(final String sourcePath, final byte[] byteArray) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		FileOutputStream fos = null;
		try {

			// An existing file is overwritten. Errors from close are ignored once the data has
			// been written and flushed.
			fos = new FileOutputStream(path);
			fos.write(byteArray);
			fos.flush();

		} finally {
			if (fos != null) {
				try { fos.close(); } catch (final IOException ignore) { }
			}
		}
	}

	@Override
	public synchronized byte[] readFile(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// Returns null for a missing path, a non-file, an empty file, or a file of 128 KiB or
		// more. For example, 200000 bytes is not less than 131072, so the result is null.
		if ((path.exists() == true) && (path.isFile() == true) && (path.length() > 0L)) {

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[128 * 1024];

			if (path.length() < buffer.length) {

				FileInputStream fis = null;
				try {

					fis = new FileInputStream(path);

					// A single read fills the buffer, and only the len bytes it reports are copied
					// into the result.
					final int len = fis.read(buffer);
					baos.write(buffer, 0, len);
					baos.flush();
					baos.close();

					// get raw
					return baos.toByteArray();

				} finally {
					if (fis != null) {
						try { fis.close(); } catch (final IOException ignore) { }
					}
				}
			}

		}

		return null;
	}

	@Override
	public synchronized boolean makeDirectory(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// mkdir returns false if the directory exists or its parent is missing; mkdirs below also
		// creates the missing parents.
		return path.mkdir();
	}

	@Override
	public synchronized boolean makeDirectories(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		return path.mkdirs();
	}

	@Override
	public synchronized boolean deleteDirectory(final String sourcePath) throws IOException {

		final File path = new File(sourcePath);

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }
		// The boolean from FileUtils.deleteCascade is returned unchanged.
		return FileUtils.deleteCascade(path);
	}

	@Override
	public synchronized Collection<String> executeCommand(final String cmd) throws IOException {

		try { this.wait(TIMEOUT); } catch(final InterruptedException ignore) { }

		final Collection<String> lines = new ArrayList<>();
		boolean error = true;

		// execute
		try {

			// The listener appends each output line in the order it arrives, and the same list is
			// returned on success.
			final int p = CommandExecutor.execute(CliUtils.createProcessBuilder(cmd), new ICommandResultListener() {
				@Override
				public void result(final String line) {
					lines.add(line);
				}
			});

			// exit
			error = (p != 0);

		} catch (final Exception ex) {
			throw new IOException(ex);
		}

		// error stays true unless the process returned exit code 0. A non-zero exit therefore
		// discards the collected output and throws.
		if (error == true) {
			throw new IOException("process failed");
		}

		return lines;
	}

	@Override
	public String redirectUrl(final String redirectUrl) throws IOException {
		// Every call fails. This method is not synchronized and does not pause.
		throw new IOException("not implemented");
	}

	@Override
	public OperatingSystem.Type getOperatingSystem() throws IOException {
		// Reports the OS of the JVM running this code, with no lock and no pause.
		return OperatingSystem.getOperatingSystem();
	}

}
