/*
 * Reply to an archive export; adds the parsed export output to the shared result field.
 */
package de.mibetix.tse;

public class TseArchiveExportResponse extends TseResponse {
	private TseArchiveExportOutput output;

	public TseArchiveExportOutput getOutput() {
		return output;
	}
}
