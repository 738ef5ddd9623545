/*
 * GetStorageInfo reply; getOutput holds the device information.
 */
package de.mibetix.tse;

public class TseGetStorageInfoResponse extends TseResponse {
	private TseGetStorageInfoOutput output;

	public TseGetStorageInfoOutput getOutput() {
		return output;
	}
}
