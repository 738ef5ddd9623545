/*
 * Holds the transaction number from that reply; it is boxed, so it may be null.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseOutput {
	private Long transactionNumber;

	public Long getTransactionNumber() {
		return transactionNumber;
	}
}
