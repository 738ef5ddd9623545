/*
 * Command "FinalizeExport"; its reply is parsed as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseFinalizeExportFunction extends TseFunction {
	public TseFinalizeExportFunction(TseInput input) {
		super("FinalizeExport", input, TseResponse.class.getName());
	}
}
