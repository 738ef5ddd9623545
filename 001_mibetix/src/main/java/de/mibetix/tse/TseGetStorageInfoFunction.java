/*
 * Parameterless command reading the device's storage information; sends an empty TseInput.
 */
package de.mibetix.tse;

public class TseGetStorageInfoFunction extends TseFunction {
	public TseGetStorageInfoFunction() {
		super("GetStorageInfo", new TseInput(), TseGetStorageInfoResponse.class.getName());
	}
}
