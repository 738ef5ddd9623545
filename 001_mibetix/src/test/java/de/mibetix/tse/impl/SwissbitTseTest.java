/*
 * Exercises a Swissbit TSE mounted at a temporary directory, end to end through SwissbitTse. The
 * first test connects and waits for the device details, checks them, and logs in as admin. It then
 * signs two receipts, takes a full backup and an incremental one, and reconnects to check that
 * numbering carries on. The second test shows that a mount point that does not exist leaves the
 * TSE disconnected and makes signing yield no result.
 */
package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;

import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseTransactionResult;

class SwissbitTseTest {

	@TempDir
	File dir;

	@Test
	void setsUpSignsAndBacksUpIncrementally() throws Exception {
		File mount = new File(dir, "usb");
		mount.mkdir();
		SwissbitTse tse = new SwissbitTse(mount.getPath(), "TG1P1");
		tse.connect();
		try {
			// connect returns before the public key is there, so the test polls for it for up to
			// 30 s before checking anything else.
			assertTrue(TestSupport.await(() -> tse.getPublicKey() != null));
			assertTrue(tse.isConnected());
			assertEquals("ecdsa-plain-SHA384", tse.getSignatureAlgorithm());
			assertEquals("unixTime", tse.getTimeFormat());
			assertNotNull(tse.getVersion());
			assertNotNull(tse.getSerialNumber());
			assertTrue(tse.getCertificateExpirationDate().after(new Date()));
			assertTrue(tse.getRemainingSignatures() > 0);
			// The admin PIN comes from the tse.pin system property; without -Dtse.pin the getBytes
			// call throws a NullPointerException.
			new WormStore(mount.getPath()).user_login(WormUserId.WORM_USER_ADMIN, System.getProperty("tse.pin").getBytes(StandardCharsets.UTF_8));

			TseTransactionResult first = TestSupport.sign(tse, "Beleg 1");
			TseTransactionResult second = TestSupport.sign(tse, "Beleg 2");
			assertEquals(Long.valueOf(1), first.getTransactionNo());
			assertEquals(Long.valueOf(2), second.getTransactionNo());
			// Each transaction raises the signature counter by two, so the first reads 2 and the
			// second reads 4.
			assertEquals(2, first.getSignatureCount());
			assertEquals(4, second.getSignatureCount());
			assertEquals(tse.getSerialNumber(), second.getSerialNo());

			File tar = new File(dir, "1.tar");
			TseCmdBackupTarResponse response = TestSupport.backup(tse, tar, null);
			assertNotNull(response);
			assertEquals(4, TestSupport.tarEntries(tar).size());
			// An incremental backup from the first backup's last state, with no transactions since
			// then, answers null.
			assertNull(TestSupport.backup(tse, new File(dir, "2.tar"), response.getLastState()));

			// Closing and reconnecting must not reset the device's transaction counter, so the
			// third receipt is number 3.
			tse.close();
			tse.connect();
			assertEquals(Long.valueOf(3), TestSupport.sign(tse, "Beleg 3").getTransactionNo());
		} finally {
			tse.close();
		}
	}

	@Test
	void missingMountPointStaysDisconnected() throws Exception {
		SwissbitTse tse = new SwissbitTse(new File(dir, "missing").getPath(), "TG1P1");
		tse.connect();
		try {
			// sendCommand on a disconnected TSE leaves the transaction without a result, so sign
			// returns null here.
			assertNull(TestSupport.sign(tse, "lost"));
			assertFalse(tse.isConnected());
		} finally {
			tse.close();
		}
	}
}
