package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;

class SwissbitTseTest {

	@TempDir
	File dir;

	private TseTransactionResult sign(SwissbitTse tse, String data) {
		TseTransaction transaction = new TseTransaction();
		transaction.setClientId("TG1P1");
		transaction.setType("Kassenbeleg");
		transaction.setData(data);
		tse.sendCommand(transaction);
		return transaction.getTseTransactionResult();
	}

	private TseCmdBackupTarResponse backup(SwissbitTse tse, File file, byte[] lastState) {
		TseCmdBackupTar backup = new TseCmdBackupTar();
		backup.setFile(file);
		backup.setLastState(lastState);
		tse.sendCommand(backup);
		return backup.getTseCmdBackupTarResponse();
	}

	@Test
	void setsUpSignsAndBacksUpIncrementally() throws Exception {
		File mount = new File(dir, "usb");
		mount.mkdir();
		SwissbitTse tse = new SwissbitTse(mount.getPath(), "TG1P1");
		tse.connect();
		try {
			assertTrue(TestSupport.await(() -> tse.getPublicKey() != null));
			assertTrue(tse.isConnected());
			assertEquals("ecdsa-plain-SHA384", tse.getSignatureAlgorithm());
			assertEquals("unixTime", tse.getTimeFormat());
			assertNotNull(tse.getVersion());
			assertNotNull(tse.getSerialNumber());
			assertTrue(tse.getCertificateExpirationDate().after(new Date()));
			assertTrue(tse.getRemainingSignatures() > 0);

			TseTransactionResult first = sign(tse, "Beleg 1");
			TseTransactionResult second = sign(tse, "Beleg 2");
			assertEquals(Long.valueOf(1), first.getTransactionNo());
			assertEquals(Long.valueOf(2), second.getTransactionNo());
			assertEquals(1, first.getSignatureCount());
			assertEquals(3, second.getSignatureCount());
			assertEquals(tse.getSerialNumber(), second.getSerialNo());

			File tar = new File(dir, "1.tar");
			TseCmdBackupTarResponse response = backup(tse, tar, null);
			assertNotNull(response);
			assertEquals(4, TestSupport.tarEntries(tar).size());
			assertNull(backup(tse, new File(dir, "2.tar"), response.getLastState()));
		} finally {
			tse.close();
		}
	}

	@Test
	void missingMountPointStaysDisconnected() throws Exception {
		SwissbitTse tse = new SwissbitTse(new File(dir, "missing").getPath(), "TG1P1");
		tse.connect();
		try {
			assertNull(sign(tse, "lost"));
			assertFalse(tse.isConnected());
		} finally {
			tse.close();
		}
	}
}
