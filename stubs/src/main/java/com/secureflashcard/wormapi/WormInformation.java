/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public class WormInformation implements AutoCloseable {

	private final long certificateExpirationDate;
	private final long remainingSignatures;
	private final byte[] tseSerialNumber;
	private final byte[] tsePublicKey;

	WormInformation(long certificateExpirationDate, long remainingSignatures, byte[] tseSerialNumber, byte[] tsePublicKey) {
		this.certificateExpirationDate = certificateExpirationDate;
		this.remainingSignatures = remainingSignatures;
		this.tseSerialNumber = tseSerialNumber;
		this.tsePublicKey = tsePublicKey;
	}

	/** Seconds since 1970. */
	public long certificateExpirationDate() {
		return certificateExpirationDate;
	}

	public long remainingSignatures() {
		return remainingSignatures;
	}

	public byte[] tseSerialNumber() {
		return tseSerialNumber;
	}

	public byte[] tsePublicKey() {
		return tsePublicKey;
	}

	@Override
	public void close() {
	}
}
