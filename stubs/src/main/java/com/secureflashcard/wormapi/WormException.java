/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public class WormException extends RuntimeException {

	private final WormError error;

	public WormException(WormError error) {
		super(error.name());
		this.error = error;
	}

	public WormError error() {
		return error;
	}
}
