/*
 * Hands the superclass the ArchiveExport command, the given input and the response class name.
 */
package de.mibetix.tse;

public class TseArchiveExportFunction extends TseFunction {
	public TseArchiveExportFunction(TseInput input) {
		super("ArchiveExport", input, TseArchiveExportResponse.class.getName());
	}
}
