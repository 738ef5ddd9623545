package net.cli.pid;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the PIDs that hold a local port from the lines of "netstat -ano":
 * "  TCP    0.0.0.0:8080    0.0.0.0:0    LISTENING    4321".
 */
public class PidGrabberWindows {

	public static int[] parse(final String proto, final int port, final String[] lines) {
		final Set<Integer> pids = new LinkedHashSet<>();
		for (final String line : lines) {
			final String[] columns = line.trim().split("\\s+");
			if (columns.length >= 4 && columns[0].equalsIgnoreCase(proto) && columns[1].endsWith(":" + port)) {
				try {
					pids.add(Integer.parseInt(columns[columns.length - 1]));
				} catch (final NumberFormatException ignore) {
				}
			}
		}
		return pids.stream().mapToInt(Integer::intValue).toArray();
	}
}
