/*
 * Declares the operations a host executor offers: listing, hashing, reading, writing, renaming and
 * deleting files and directories, unzipping, downloading, running shell commands and reporting the
 * operating system. Callers pass every path or URL as a string. A failure is reported through
 * IOException, and some operations also return a boolean.
 */
package net.taldatec.rc.executor;

import java.io.IOException;
import java.util.Collection;

import net.cli.OperatingSystem;
import net.taldatec.rc.executor.beans.RcFile;

public interface IRcExecutor {
	Collection<RcFile> listFiles(String sourcePath) throws IOException;
	String hashFile(String sourcePath) throws IOException;
	boolean existsFile(String sourcePath) throws IOException;
	boolean deleteFile(String sourcePath) throws IOException;
	boolean renameFile(String sourcePath, String targetPath) throws IOException;
	void unzipFile(String sourcePath, String targetPath) throws IOException;
	/**
	 * Writes the content fetched from targetUrl to sourcePath and returns a string that
	 * compareDownloadHash checks against an expected hash.
	 */
	String downloadFile(String sourcePath, String targetUrl) throws IOException;
	void writeFile(String sourcePath, byte[] byteArray) throws IOException;
	byte[] readFile(String sourcePath) throws IOException;
	boolean makeDirectory(String sourcePath) throws IOException;
	boolean makeDirectories(String sourcePath) throws IOException;
	boolean deleteDirectory(String sourcePath) throws IOException;
	Collection<String> executeCommand(String cmd) throws IOException;
	String redirectUrl(String redirectUrl) throws IOException;
	OperatingSystem.Type getOperatingSystem() throws IOException;
}
