/*
 * Drives MibetixPosUpdate end to end with a local executor. It writes a zipped POS update under
 * catalina.base and starts the service with os.name faked as a Mac. It waits for the worker to
 * offer the update, installs it, and checks the unpacked file, the stored version hash and the POS
 * path read back. A second service started afterwards must not offer the update again, and a run
 * under Linux must offer nothing. The class creates /mibetix only when neither it nor
 * /Users/Shared/mibetix exists, and deletes it afterwards only in that case.
 */
package net.welrovan.service.mibetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.cli.FileUtils;
import net.taldatec.rc.executor.IRcExecutor;
import net.taldatec.rc.executor.RcLocalExecutor;
import net.taldatec.rc.executor.tg.RcExecutorTgPosUpdater;

/**
 * The service installs into /mibetix (as root here), and only on Windows or Mac, so the tests pose
 * as a Mac.
 */
class MibetixPosUpdateTest {

	@TempDir
	static File base;

	private static final File MIBETIX = new File("/mibetix");

	/**
	 * True only when this class made /mibetix, so removeMibetix never deletes a directory that was
	 * already there.
	 */
	private static boolean created;

	private final String osName = System.getProperty("os.name");

	private final IRcExecutor executor = new RcLocalExecutor();

	private final File updateDir = new File(base, "update/mibetix/pos");

	@BeforeAll
	static void catalinaBase() {
		System.setProperty("catalina.base", base.getPath());
		if (!MIBETIX.exists() && !new File("/Users/Shared/mibetix").exists()) {
			created = MIBETIX.mkdir();
			// Skips every test of the class instead of failing when /mibetix cannot be made, for
			// example without write access to the root directory.
			Assumptions.assumeTrue(created, "needs /mibetix");
		}
	}

	@AfterAll
	static void removeMibetix() {
		if (created) {
			FileUtils.deleteCascade(MIBETIX);
		}
	}

	@AfterEach
	void restoreOs() {
		// os.name is a process-wide property, so the value faked by a test is undone after it.
		System.setProperty("os.name", osName);
	}

	private void writeUpdate() throws IOException {
		updateDir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updateDir, "update.pos")))) {
			for (String name : new String[] { "possat.xml", "ROOT.xml" }) {
				// Both entries go under possat-8080/conf/Catalina/localhost. The first test
				// expects possat.xml from this tree under /mibetix/pos, and expects it back as the
				// POS path.
				zip.putNextEntry(new ZipEntry("possat-8080/conf/Catalina/localhost/" + name));
				zip.write("<Context/>".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static boolean await(MibetixPosUpdate.UpdateWorker worker, MibetixPosUpdate.UpdateState state) throws Exception {
		// Polls every 50 ms for at most 200 rounds, about ten seconds. It returns whether the
		// state was reached rather than throwing.
		for (int i = 0; i < 200 && worker.getUpdateState() != state; i++) {
			Thread.sleep(50);
		}
		return worker.getUpdateState() == state;
	}

	@Test
	void updateIsOfferedInstalledAndNotOfferedAgain() throws Exception {
		System.setProperty("os.name", "Mac OS X");
		writeUpdate();
		MibetixPosUpdate service = new MibetixPosUpdate(executor);
		service.start();
		try {
			MibetixPosUpdate.UpdateWorker worker = service.getUpdateWorker();
			assertTrue(await(worker, MibetixPosUpdate.UpdateState.AVAILABLE));
			assertTrue(worker.invokeUpdate());
			assertTrue(await(worker, MibetixPosUpdate.UpdateState.IDLE));
			assertTrue(new File("/mibetix/pos/possat-8080/conf/Catalina/localhost/possat.xml").isFile());
			// version.hash must hold the executor's hash of update.pos. It is read as ISO-8859-1,
			// so each byte becomes exactly one char.
			assertEquals(executor.hashFile(new File(updateDir, "update.pos").getPath()),
					new String(Files.readAllBytes(new File(updateDir, "version.hash").toPath()), StandardCharsets.ISO_8859_1));
			assertEquals("possat.xml", worker.readPosStringPath());
		} finally {
			service.shutdown();
		}

		MibetixPosUpdate again = new MibetixPosUpdate(executor);
		again.start();
		// When nothing is offered there is no state to await, so a fixed second is allowed before
		// asserting.
		Thread.sleep(1000);
		assertFalse(again.getUpdateWorker().invokeUpdate());
		again.shutdown();
	}

	@Test
	void nothingOnOtherSystemsAndNoUpdateToInstall() throws Exception {
		writeUpdate();
		// Removes a version.hash the other test may have written, so this run starts from the same
		// files as a fresh update and differs only in os.name.
		new File(updateDir, "version.hash").delete();
		System.setProperty("os.name", "Linux");
		MibetixPosUpdate service = new MibetixPosUpdate(executor);
		service.start();
		Thread.sleep(1000);
		assertFalse(service.getUpdateWorker().invokeUpdate());
		service.shutdown();

		new File(updateDir, "update.pos").delete();
		// With update.pos gone, the updater is called directly and must fail with an IOException.
		assertThrows(IOException.class, () -> RcExecutorTgPosUpdater.execute(executor, "/mibetix"));
	}
}
