/*
 * Names the client whose last transaction is asked for.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseInput extends TseInput {
	private String clientId;

	public TseGetLastTransactionResponseInput(String clientId) {
		this.clientId = clientId;
	}
}
