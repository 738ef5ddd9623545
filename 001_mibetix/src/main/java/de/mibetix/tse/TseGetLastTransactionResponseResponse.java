/*
 * Reply to GetLastTransactionResponse; getOutput holds the transaction number.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseResponse extends TseResponse {
	private TseGetLastTransactionResponseOutput output;

	public TseGetLastTransactionResponseOutput getOutput() {
		return output;
	}
}
