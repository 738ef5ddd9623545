/*
 * Checks RcExecutorUtils against a RcLocalExecutor on a temporary directory. The IfExists helpers
 * quietly skip missing paths, while the plain helpers throw IOException. Some tests overwrite
 * os.name to pick a platform branch, and the value is put back after each test. The Mac test runs
 * the real lsof and kill on the host, while the Windows netstat parsing is fed fixed lines.
 */
package net.taldatec.rc.executor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.cli.pid.PidGrabberWindows;

class RcExecutorUtilsTest {

	@TempDir
	File dir;

	private final IRcExecutor executor = new RcLocalExecutor();

	/**
	 * Read when the test instance is created, which happens before any test changes it, so
	 * restoreOs can put back the real value.
	 */
	private final String osName = System.getProperty("os.name");

	@AfterEach
	void restoreOs() {
		System.setProperty("os.name", osName);
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void ifExistsHelpersSkipMissingPathsWhereThePlainOnesFail() throws Exception {
		RcExecutorUtils.deleteFileIfExists(executor, path("none"));
		RcExecutorUtils.deleteDirectoryIfExists(executor, path("none"));
		RcExecutorUtils.renameFileIfExists(executor, path("none"), path("other"));
		assertFalse(RcExecutorUtils.compareHashIfExists(executor, path("none"), "x"));
		assertThrows(IOException.class, () -> RcExecutorUtils.deleteFile(executor, path("none")));
		assertThrows(IOException.class, () -> RcExecutorUtils.renameFile(executor, path("none"), path("other")));

		RcExecutorUtils.createDirectoriesIfNoExists(executor, path("a/b"));
		// A second createDirectoriesIfNoExists on an existing path is not an error, but
		// createDirectory on it throws.
		RcExecutorUtils.createDirectoriesIfNoExists(executor, path("a/b"));
		assertThrows(IOException.class, () -> RcExecutorUtils.createDirectory(executor, path("a/b")));
		RcExecutorUtils.createDirectoryIfNoExists(executor, path("a/c"));

		executor.writeFile(path("a/f"), new byte[] { 1, 2, 3 });
		String hash = RcExecutorUtils.hashFile(executor, path("a/f"));
		assertTrue(RcExecutorUtils.compareHashIfExists(executor, path("a/f"), hash));
		// Hashes are compared as lower-case hex and the comparison is case-sensitive, so the
		// upper-cased hash does not match.
		assertFalse(RcExecutorUtils.compareHash(executor, path("a/f"), hash.toUpperCase()));
		// Removes the non-empty directory a together with f, b and c.
		RcExecutorUtils.deleteDirectoryIfExists(executor, path("a"));
		assertFalse(executor.existsFile(path("a")));
	}

	@Test
	void pidsByPortAndKillOnMac() throws Exception {
		// Only os.name is faked, and the commands still run on this host, so lsof and kill must
		// exist there.
		System.setProperty("os.name", "Mac OS X");
		// Bound to loopback on a free port; only this JVM holds it, so the only PID expected is
		// its own.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int[] pids = RcExecutorUtils.readPidsByPort(executor, "TCP", server.getLocalPort());
			assertArrayEquals(new int[] { (int) ProcessHandle.current().pid() }, pids);
		}
		Process sleeper = new ProcessBuilder("sleep", "60").start();
		// The sleep process would run for 60 s, so ending within 10 s shows that killPid stopped
		// it.
		RcExecutorUtils.killPid(executor, (int) sleeper.pid());
		assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void pidsFromWindowsNetstat() {
		// Header and blank lines fail the column checks ("Proto" is not TCP). For TCP 8080, 1044
		// has port 135, and 777 has 8080 only as its foreign port. 4321 shows up twice but the set
		// keeps it once, and [::]:8080 adds 4322. The four-column UDP line yields its last column,
		// 999.
		String[] lines = {
				"",
				"Active Connections",
				"",
				"  Proto  Local Address          Foreign Address        State           PID",
				"  TCP    0.0.0.0:135            0.0.0.0:0              LISTENING       1044",
				"  TCP    0.0.0.0:8080           0.0.0.0:0              LISTENING       4321",
				"  TCP    127.0.0.1:8080         127.0.0.1:50123        ESTABLISHED     4321",
				"  TCP    127.0.0.1:50123        127.0.0.1:8080         ESTABLISHED     777",
				"  TCP    [::]:8080              [::]:0                 LISTENING       4322",
				"  UDP    0.0.0.0:8080           *:*                                    999" };
		assertArrayEquals(new int[] { 4321, 4322 }, PidGrabberWindows.parse("TCP", 8080, lines));
		assertArrayEquals(new int[] { 999 }, PidGrabberWindows.parse("UDP", 8080, lines));
	}

	@Test
	void otherSystemsAreNotSupported() {
		// Linux has no branch for killPid or readPidsByPort, so both throw, the first with the
		// message checked here.
		System.setProperty("os.name", "Linux");
		assertEquals("os not supported: abort",
				assertThrows(IOException.class, () -> RcExecutorUtils.killPid(executor, 1)).getMessage());
		assertThrows(IOException.class, () -> RcExecutorUtils.readPidsByPort(executor, "TCP", 8080));
	}
}
