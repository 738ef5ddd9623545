/*
 * StartTransaction reply; getOutput exposes the start output next to the result.
 */
package de.mibetix.tse;

public class TseStartTransactionResponse extends TseResponse {
	private TseStartTransactionOutput output;

	public TseStartTransactionOutput getOutput() {
		return output;
	}
}
