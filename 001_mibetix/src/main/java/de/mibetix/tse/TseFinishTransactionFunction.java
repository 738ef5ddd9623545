/*
 * Command "FinishTransaction"; its reply is parsed into TseFinishTransactionResponse so the
 * signing output can be read.
 */
package de.mibetix.tse;

public class TseFinishTransactionFunction extends TseFunction {
	public TseFinishTransactionFunction(TseInput input) {
		super("FinishTransaction", input, TseFinishTransactionResponse.class.getName());
	}
}
