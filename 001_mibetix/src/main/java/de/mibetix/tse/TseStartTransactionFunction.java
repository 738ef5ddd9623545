/*
 * Command "StartTransaction"; its reply is parsed into TseStartTransactionResponse so its output
 * can be read.
 */
package de.mibetix.tse;

public class TseStartTransactionFunction extends TseFunction {
	public TseStartTransactionFunction(TseInput input) {
		super("StartTransaction", input, TseStartTransactionResponse.class.getName());
	}
}
