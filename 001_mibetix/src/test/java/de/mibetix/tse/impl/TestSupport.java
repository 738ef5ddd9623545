/*
 * Shared test helpers that build a TSE command, pass it to ITse.sendCommand and read the result
 * back from the same command object. sendCommand has to have filled in that result by the time it
 * returns; when it has not, the helpers return null. await lets tests wait for state that appears
 * only after connect, polling instead of throwing on timeout.
 */
package de.mibetix.tse.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.mibetix.tse.ITse;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TestSupport {

	/**
	 * Always signs as client TG1P1 with type Kassenbeleg, so the TSE tests and the servlet tests
	 * share one client id.
	 */
	public static TseTransactionResult sign(ITse tse, String data) {
		TseTransaction transaction = new TseTransaction();
		transaction.setClientId("TG1P1");
		transaction.setType("Kassenbeleg");
		transaction.setData(data);
		tse.sendCommand(transaction);
		return transaction.getTseTransactionResult();
	}

	/**
	 * A null lastState asks for a full backup. Passing a previous response's getLastState() asks
	 * only for what came after it, and the tests expect null when nothing did.
	 */
	public static TseCmdBackupTarResponse backup(ITse tse, File file, byte[] lastState) {
		TseCmdBackupTar backup = new TseCmdBackupTar();
		backup.setFile(file);
		backup.setLastState(lastState);
		tse.sendCommand(backup);
		return backup.getTseCmdBackupTarResponse();
	}

	/**
	 * Returns entry names in archive order; try-with-resources closes the archive and the file
	 * stream even when reading fails.
	 */
	public static List<String> tarEntries(File tar) throws IOException {
		List<String> names = new ArrayList<>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(tar))) {
			TarArchiveEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	/**
	 * Checks the condition before the clock, so a condition that is already true returns at once.
	 * Otherwise it polls every 50 ms, about 600 checks, and returns false once the 30000 ms
	 * deadline has passed.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}
}
