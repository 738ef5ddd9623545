/*
 * Parameters for exporting one client's log between a start and an end transaction number. Both
 * bounds are boxed Longs, so a caller can leave either one null.
 */
package de.mibetix.tse;

public class TseExportFilteredByTransactionNumberIntervalInput extends TseInput {
	private String clientId;
	private Long startTransactionNumber;
	private Long endTransactionNumber;

	public TseExportFilteredByTransactionNumberIntervalInput(String clientId, Long startTransactionNumber, Long endTransactionNumber) {
		this.clientId = clientId;
		this.startTransactionNumber = startTransactionNumber;
		this.endTransactionNumber = endTransactionNumber;
	}
}
