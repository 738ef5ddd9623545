/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.tse.SignedLog;

/**
 * One open session on the device at a mount point. The device's state lives as long as the JVM,
 * one per mount point; a login lasts as long as this session.
 */
public class WormStore {

	private static final Map<String, Device> DEVICES = new HashMap<>();

	private static class Device {
		final SignedLog log = new SignedLog();
		final long certificateExpirationDate = System.currentTimeMillis() / 1000L + 5L * 365 * 86400;
		byte[] puk;
		byte[] adminPin;
		final Set<String> clients = new LinkedHashSet<>();
		Long timeOffset;
		final Map<Long, String> openTransactions = new HashMap<>();
	}

	private final Device device;

	private boolean adminLoggedIn = false;

	public WormStore(String mountPoint) {
		File dir = new File(mountPoint);
		if (!dir.isDirectory()) {
			throw new WormException(WormError.WORM_ERROR_NO_DEVICE);
		}
		synchronized (DEVICES) {
			device = DEVICES.computeIfAbsent(dir.getAbsolutePath(), k -> new Device());
		}
	}

	public void close() {
		adminLoggedIn = false;
	}

	public static String version() {
		return "stand-in 1.0";
	}

	public static String logTimeFormat() {
		return "unixTime";
	}

	public static String signatureAlgorithm() {
		return SignedLog.ALGORITHM;
	}

	public String[] tse_listRegisteredClients() {
		synchronized (device) {
			return device.clients.toArray(new String[0]);
		}
	}

	public void tse_runSelfTest(String clientId) {
		synchronized (device) {
			if (!device.clients.contains(clientId)) {
				throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
			}
		}
	}

	/**
	 * The first setup sets the PUK and PIN; each setup registers clientId, a later one only with
	 * the same PUK.
	 */
	public void tse_setup(byte[] credentialSeed, byte[] puk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
		synchronized (device) {
			if (device.puk == null) {
				device.puk = puk.clone();
				device.adminPin = adminPin.clone();
			} else if (!Arrays.equals(device.puk, puk)) {
				throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED);
			}
			device.clients.add(clientId);
		}
	}

	public void user_login(WormUserId userId, byte[] pin) {
		synchronized (device) {
			if (device.adminPin == null || !Arrays.equals(device.adminPin, pin)) {
				throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED);
			}
			adminLoggedIn = true;
		}
	}

	/** Sets the device time, in seconds since 1970. */
	public void tse_updateTime(long seconds) {
		synchronized (device) {
			if (!adminLoggedIn) {
				throw new WormException(WormError.WORM_ERROR_NOT_AUTHORIZED);
			}
			device.timeOffset = seconds - System.currentTimeMillis() / 1000L;
		}
	}

	public WormInformation info() {
		return new WormInformation(device.certificateExpirationDate, device.log.remainingSignatures(),
				device.log.serialNumber(), device.log.publicKey());
	}

	private long now() {
		if (device.timeOffset == null) {
			throw new WormException(WormError.WORM_ERROR_TIME_NOT_SET);
		}
		return System.currentTimeMillis() / 1000L + device.timeOffset;
	}

	public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
		synchronized (device) {
			if (!device.clients.contains(clientId)) {
				throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
			}
			long time = now();
			long no = device.log.nextTransactionNumber();
			SignedLog.Entry entry = device.log.sign(clientId, no, "Start", time, processType, processData);
			device.openTransactions.put(no, clientId);
			return new WormTransactionResponse(entry.logTime, (int) entry.signatureCounter, no, entry.signature);
		}
	}

	public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
			String processType) {
		synchronized (device) {
			if (!clientId.equals(device.openTransactions.get(transactionNumber))) {
				throw new WormException(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED);
			}
			SignedLog.Entry entry = device.log.sign(clientId, transactionNumber, "Finish", now(), processType, processData);
			device.openTransactions.remove(transactionNumber);
			return new WormTransactionResponse(entry.logTime, (int) entry.signatureCounter, transactionNumber, entry.signature);
		}
	}

	/**
	 * Exports the log messages signed after lastState (null: all of them) as one TAR and hands back
	 * the state to start the next export from.
	 */
	public WormExportTarIncrementalResponse export_tar_incremental(byte[] lastState, WormExportTarIncrementalCallback callback) {
		long from = lastState == null ? 0 : ByteBuffer.wrap(lastState).getLong();
		List<SignedLog.Entry> entries = device.log.select(e -> e.signatureCounter > from);
		if (entries.isEmpty()) {
			throw new WormException(WormError.WORM_ERROR_INCREMENTAL_EXPORT_NO_DATA);
		}
		byte[] tar;
		try {
			tar = SignedLog.tar(entries);
		} catch (IOException e) {
			throw new WormException(WormError.WORM_ERROR_EXPORT_FAILED);
		}
		if (callback.onNewData(tar, 1, 1) != 0) {
			throw new WormException(WormError.WORM_ERROR_EXPORT_FAILED);
		}
		long first = entries.get(0).signatureCounter;
		long last = entries.get(entries.size() - 1).signatureCounter;
		return new WormExportTarIncrementalResponse(ByteBuffer.allocate(8).putLong(last).array(), first, last);
	}
}
