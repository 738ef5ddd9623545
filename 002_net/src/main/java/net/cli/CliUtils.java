package net.cli;

public class CliUtils {

	/**
	 * Runs the command line through the platform's shell: cmd.exe on Windows, /bin/sh elsewhere.
	 */
	public static ProcessBuilder createProcessBuilder(final String cmd) {
		if (OperatingSystem.getOperatingSystem() == OperatingSystem.Type.WINDOWS) {
			return new ProcessBuilder("cmd.exe", "/c", cmd);
		}
		return new ProcessBuilder("/bin/sh", "-c", cmd);
	}
}
