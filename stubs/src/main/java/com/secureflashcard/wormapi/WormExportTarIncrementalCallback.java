/*
 * Stand-in for the USB TSE vendor API, which these machines lack: only the members that
 * SwissbitTse calls, working on a directory as mount point with the device state kept in memory.
 */
package com.secureflashcard.wormapi;

public abstract class WormExportTarIncrementalCallback {

	/**
	 * Receives the next block of TAR data; a return value other than 0 aborts the export.
	 */
	public abstract int onNewData(byte[] data, long processedBlocks, long totalBlocks);
}
