/*
 * GetExportData reply; getOutput exposes the exported data next to the result.
 */
package de.mibetix.tse;

public class TseGetExportDataResponse extends TseResponse {
	private TseGetExportDataOutput output;

	public TseGetExportDataOutput getOutput() {
		return output;
	}
}
