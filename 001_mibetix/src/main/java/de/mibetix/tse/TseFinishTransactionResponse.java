/*
 * FinishTransaction reply; getOutput exposes the signing details next to the result.
 */
package de.mibetix.tse;

public class TseFinishTransactionResponse extends TseResponse {
	private TseFinishTransactionOutput output;

	public TseFinishTransactionOutput getOutput() {
		return output;
	}
}
