/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public class WormTransactionResponse {

	private final long logTime;
	private final int signatureCounter;
	private final long transactionNumber;
	private final byte[] signature;

	WormTransactionResponse(long logTime, int signatureCounter, long transactionNumber, byte[] signature) {
		this.logTime = logTime;
		this.signatureCounter = signatureCounter;
		this.transactionNumber = transactionNumber;
		this.signature = signature;
	}

	/** Seconds since 1970. */
	public long logTime() {
		return logTime;
	}

	public int signatureCounter() {
		return signatureCounter;
	}

	public long transactionNumber() {
		return transactionNumber;
	}

	public byte[] signature() {
		return signature;
	}
}
