/*
 * Checks RcLocalExecutor's file, listing, zip, download and shell command calls on a temporary
 * directory. The download test serves a body from a local HttpServer and checks that the returned
 * hash equals hashFile of the written file. The command test uses sh syntax and expects LINUX, so
 * it passes only on a Linux host.
 */
package net.taldatec.rc.executor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.cli.OperatingSystem;
import net.taldatec.rc.executor.beans.RcFile;

class RcLocalExecutorTest {

	@TempDir
	File dir;

	private final IRcExecutor executor = new RcLocalExecutor();

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void fileCalls() throws Exception {
		executor.writeFile(path("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		assertTrue(executor.existsFile(path("a.txt")));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), executor.readFile(path("a.txt")));
		// A missing file reads as null rather than throwing, unlike listFiles on a missing
		// directory.
		assertNull(executor.readFile(path("missing.txt")));
		// hashFile gives the lower-case hex SHA-256 of the five bytes written.
		assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", executor.hashFile(path("a.txt")));

		assertTrue(executor.makeDirectory(path("sub")));
		assertTrue(executor.makeDirectories(path("deep/er/est")));
		Map<String, RcFile> listed = new HashMap<>();
		for (RcFile file : executor.listFiles(dir.getPath())) {
			listed.put(file.getName(), file);
		}
		// Listing is not recursive: a.txt, sub and deep, without deep's children.
		assertEquals(3, listed.size());
		assertEquals(executor.hashFile(path("a.txt")), listed.get("a.txt").getHash());
		assertEquals(5L, listed.get("a.txt").getLength());
		assertTrue(listed.get("sub").isDirectory());
		assertNull(listed.get("sub").getHash());
		assertThrows(IOException.class, () -> executor.listFiles(path("missing")));

		assertTrue(executor.renameFile(path("a.txt"), path("sub/b.txt")));
		assertFalse(executor.existsFile(path("a.txt")));

		// The zip has no directory entry for x, so unzipFile must create x/ itself.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path("z.zip")))) {
			zip.putNextEntry(new ZipEntry("x/y.txt"));
			zip.write("zipped".getBytes(StandardCharsets.UTF_8));
		}
		executor.unzipFile(path("z.zip"), path("deep/er"));
		assertEquals("zipped", new String(executor.readFile(path("deep/er/x/y.txt")), StandardCharsets.UTF_8));

		assertTrue(executor.deleteFile(path("z.zip")));
		// Deleting a file that is gone answers false instead of throwing.
		assertFalse(executor.deleteFile(path("z.zip")));
		// deep still holds er/est and er/x/y.txt; deleteDirectory removes the whole tree.
		assertTrue(executor.deleteDirectory(path("deep")));
		assertFalse(executor.existsFile(path("deep")));
	}

	@Test
	void downloadHashMatchesHashFile() throws Exception {
		byte[] body = "downloaded content".getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			String hash = executor.downloadFile(path("d.bin"), url + "/file");
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "d.bin").toPath()));
			assertEquals(executor.hashFile(path("d.bin")), hash);
			assertTrue(RcExecutorUtils.compareDownloadHash(executor, path("d2.bin"), url + "/file", hash));
			assertFalse(RcExecutorUtils.compareDownloadHash(executor, path("d2.bin"), url + "/file", "0" + hash.substring(1)));
			// No context is registered for /missing, so the server answers 404, which downloadFile
			// turns into an IOException.
			assertThrows(IOException.class, () -> executor.downloadFile(path("d3.bin"), url + "/missing"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void commandsReturnTheirOutput() throws Exception {
		// Each output line becomes one list element, in order.
		assertEquals(Arrays.asList("one", "two"), executor.executeCommand("echo one; echo two"));
		// A non-zero exit code is an IOException, even though the command printed output first.
		assertThrows(IOException.class, () -> executor.executeCommand("echo failing; exit 3"));
		assertEquals(OperatingSystem.Type.LINUX, executor.getOperatingSystem());
	}
}
