package net.cli.pid;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the PIDs from the lines of "lsof -i tcp:PORT":
 * "java  4321 user  45u  IPv6 0x1f2e  0t0  TCP *:8080 (LISTEN)". lsof has already chosen the port
 * and may name it by its service (*:http-alt), so lines are matched on the protocol column alone.
 */
public class PidGrabberMac {

	public static int[] parse(final String proto, final int port, final String[] lines) {
		final Set<Integer> pids = new LinkedHashSet<>();
		for (final String line : lines) {
			final String[] columns = line.trim().split("\\s+");
			if (columns.length >= 9 && columns[7].equalsIgnoreCase(proto)) {
				try {
					pids.add(Integer.parseInt(columns[1]));
				} catch (final NumberFormatException ignore) {
				}
			}
		}
		return pids.stream().mapToInt(Integer::intValue).toArray();
	}
}
