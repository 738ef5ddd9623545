package net.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandExecutor {

	/**
	 * Starts the process, hands each line of its output (error output merged in) to the listener
	 * and returns its exit code.
	 */
	public static int execute(final ProcessBuilder processBuilder, final ICommandResultListener listener)
			throws IOException, InterruptedException {

		processBuilder.redirectErrorStream(true);
		final Process process = processBuilder.start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				listener.result(line);
			}
		}
		return process.waitFor();
	}
}
