/*
 * Command "ExportFilteredByTransactionNumberInterval"; its reply is parsed as a plain TseResponse,
 * so only the result is read.
 */
package de.mibetix.tse;

public class TseExportFilteredByTransactionNumberIntervalFunction extends TseFunction {
	public TseExportFilteredByTransactionNumberIntervalFunction(TseInput input) {
		super("ExportFilteredByTransactionNumberInterval", input, TseResponse.class.getName());
	}
}
