/*
 * Parameters to open a transaction for a client, with the process data, process type and
 * additional data sent at start.
 */
package de.mibetix.tse;

public class TseStartTransactionInput extends TseInput {
	private String clientId;
	private String processData;
	private String processType;
	private String additionalData;

	public TseStartTransactionInput(String clientId, String processData, String processType, String additionalData) {
		this.clientId = clientId;
		this.processData = processData;
		this.processType = processType;
		this.additionalData = additionalData;
	}
}
