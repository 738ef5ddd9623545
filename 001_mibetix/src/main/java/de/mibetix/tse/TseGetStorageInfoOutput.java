/*
 * Wraps the TseInformation block read from a storage info reply.
 */
package de.mibetix.tse;

public class TseGetStorageInfoOutput {
	private TseInformation tseInformation;

	public TseInformation getTseInformation() {
		return tseInformation;
	}
}
