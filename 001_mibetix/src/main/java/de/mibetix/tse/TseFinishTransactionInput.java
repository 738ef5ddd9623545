/*
 * Parameters to close a transaction: the client, the number of the transaction being finished, and
 * the process data, process type and additional data that are sent to be signed with it.
 */
package de.mibetix.tse;

public class TseFinishTransactionInput extends TseInput {
	private String clientId;
	private Long transactionNumber;
	private String processData;
	private String processType;
	private String additionalData;

	public TseFinishTransactionInput(String clientId, Long transactionNumber, String processData, String processType, String additionalData) {
		this.clientId = clientId;
		this.transactionNumber = transactionNumber;
		this.processData = processData;
		this.processType = processType;
		this.additionalData = additionalData;
	}
}
