/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public class WormExportTarIncrementalResponse {

	private final byte[] newState;
	private final long firstSignatureCounter;
	private final long lastSignatureCounter;

	WormExportTarIncrementalResponse(byte[] newState, long firstSignatureCounter, long lastSignatureCounter) {
		this.newState = newState;
		this.firstSignatureCounter = firstSignatureCounter;
		this.lastSignatureCounter = lastSignatureCounter;
	}

	public byte[] newState() {
		return newState;
	}

	public long firstSignatureCounter() {
		return firstSignatureCounter;
	}

	public long lastSignatureCounter() {
		return lastSignatureCounter;
	}
}
