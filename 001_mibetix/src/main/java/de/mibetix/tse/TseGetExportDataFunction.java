/*
 * Parameterless command; sends an empty TseInput and parses the reply as TseGetExportDataResponse.
 */
package de.mibetix.tse;

public class TseGetExportDataFunction extends TseFunction {
	public TseGetExportDataFunction() {
		super("GetExportData", new TseInput(), TseGetExportDataResponse.class.getName());
	}
}
