package net.taldatec.rc.executor.beans;

/**
 * One entry of a directory listing: a file with its length and content hash, or a directory with
 * length 0 and no hash.
 */
public class RcFile {

	private final String name;
	private final long lastModified;
	private final long length;
	private final boolean directory;
	private final String hash;

	public RcFile(final String name, final long lastModified, final long length, final boolean directory, final String hash) {
		this.name = name;
		this.lastModified = lastModified;
		this.length = length;
		this.directory = directory;
		this.hash = hash;
	}

	public String getName() {
		return name;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLength() {
		return length;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getHash() {
		return hash;
	}
}
