/*
 * deleteData is boxed, so it can be null as well as true or false.
 */
package de.mibetix.tse;

public class TseFinalizeExportInput extends TseInput {
	private Boolean deleteData;

	public TseFinalizeExportInput(Boolean deleteData) {
		this.deleteData = deleteData;
	}
}
