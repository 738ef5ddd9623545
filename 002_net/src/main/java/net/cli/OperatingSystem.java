package net.cli;

/**
 * The operating system this JVM runs on, read from the os.name system property.
 */
public class OperatingSystem {

	public static enum Type {
		WINDOWS,
		MAC,
		LINUX,
		OTHER
	}

	public static Type getOperatingSystem() {
		final String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows") == true) {
			return Type.WINDOWS;
		}
		if (name.startsWith("mac") == true) {
			return Type.MAC;
		}
		if (name.contains("linux") == true) {
			return Type.LINUX;
		}
		return Type.OTHER;
	}
}
