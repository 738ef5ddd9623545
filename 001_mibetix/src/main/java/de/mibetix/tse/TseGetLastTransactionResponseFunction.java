/*
 * Command "GetLastTransactionResponse"; its reply is parsed into the response type carrying the
 * transaction number.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseFunction extends TseFunction {
	public TseGetLastTransactionResponseFunction(TseInput input) {
		super("GetLastTransactionResponse", input, TseGetLastTransactionResponseResponse.class.getName());
	}
}
