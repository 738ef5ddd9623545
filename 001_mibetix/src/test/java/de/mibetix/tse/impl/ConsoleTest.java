package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.tse.SocketTseDevice;

/**
 * Runs EpsonSocketTseConnectionTest's main as its users do: a separate JVM, commands typed on its
 * standard input, against the device stand-in.
 */
class ConsoleTest {

	@TempDir
	File dir;

	private SocketTseDevice device;

	private Process console;

	/**
	 * StringBuffer because the reader thread appends while the test thread searches it; its
	 * methods are synchronized.
	 */
	private final StringBuffer output = new StringBuffer();

	@BeforeEach
	void start() throws Exception {
		// Port 0; the port actually used is read with getPort when the console starts.
		device = new SocketTseDevice(0);
	}

	@AfterEach
	void stop() throws Exception {
		// The child is killed and awaited before the device closes, so no console process outlives
		// the test.
		console.destroyForcibly().waitFor();
		device.close();
	}

	private void startConsole(String... args) throws Exception {
		// Uses the running JVM's own java binary and class path, so the child sees the same test
		// and stub classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dtse.host=127.0.0.1", "-Dtse.port=" + device.getPort(),
				EpsonSocketTseConnectionTest.class.getName()));
		command.addAll(Arrays.asList(args));
		// Working directory dir makes relative file names resolve in the temp folder;
		// redirectErrorStream merges stderr so error text also reaches output.
		console = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = console.getInputStream()) {
				byte[] buf = new byte[4096];
				int len;
				// read returns -1 once the child's stream ends, which stops the loop.
				while ((len = in.read(buf)) > 0) {
					output.append(new String(buf, 0, len, StandardCharsets.UTF_8));
				}
			} catch (Exception ignore) {
			}
		});
		// Daemon, so a read still blocked on the child cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void type(String line, String expected) throws Exception {
		OutputStream in = console.getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		// Polls until the fragment appears; on failure the message shows the line typed and all
		// output so far.
		assertTrue(TestSupport.await(() -> output.indexOf(expected) >= 0), "after " + line + ": " + output);
	}

	@Test
	void threadedModeSignsAndBacksUp() throws Exception {
		startConsole();
		type("10", "Res: TseTransactionResult [transactionNo=1");
		type("11", "Res: 2");
		// The relative name "test-tar.tar" resolves inside dir, the child's working directory.
		assertEquals(2, TestSupport.tarEntries(new File(dir, "test-tar.tar")).size());
	}

	@Test
	void manualModeRunsTheMenu() throws Exception {
		startConsole("manual");
		type("80", "SETUP RESPONSE EXECUTION_OK");
		type("5", "\"result\":\"EXECUTION_OK\",\"function\":\"RegisterClient\"");
		type("1", "TseInformation [hasPassedSelfTest=false");
		type("3", "[TG1P1]");
		type("10", "TRANS TseTransactionResult [transactionNo=1");
		type("21", "\"authenticatedUserList\":[\"Administrator\"]");
		type("11", "\"function\":\"GetExportData\"");
		// An empty expected fragment is found at index 0 at once, so this only sends the line; the
		// exit itself is checked by the waitFor after it.
		type("99", "");
		assertTrue(console.waitFor(20, TimeUnit.SECONDS));
		assertEquals(2, TestSupport.tarEntries(new File(dir, "backup_TG1P1_0_1.tar.temp")).size());
	}
}
