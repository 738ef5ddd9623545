/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public enum WormError {
	WORM_ERROR_NO_DEVICE,
	WORM_ERROR_CLIENT_NOT_REGISTERED,
	WORM_ERROR_AUTHENTICATION_FAILED,
	WORM_ERROR_NOT_AUTHORIZED,
	WORM_ERROR_TIME_NOT_SET,
	WORM_ERROR_TRANSACTION_NOT_STARTED,
	WORM_ERROR_INCREMENTAL_EXPORT_NO_DATA,
	WORM_ERROR_EXPORT_FAILED
}
