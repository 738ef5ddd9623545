/*
 * Wraps startedTrList as one string rather than a collection, so no per-entry structure exists
 * here.
 */
package de.mibetix.tse;

public class TseGetStartedTransactionListOutput {
	private String startedTrList;

	public String getStartedTrList() {
		return startedTrList;
	}

	public void setStartedTrList(String startedTrList) {
		this.startedTrList = startedTrList;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		// An unset list prints as the text null.
		b.append("startedTrList=" + this.startedTrList);
		b.append("]");
		return b.toString();
	}
}
