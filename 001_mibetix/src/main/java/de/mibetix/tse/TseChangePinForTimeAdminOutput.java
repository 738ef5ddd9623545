/*
 * Stores remainingRetries as a string, with no parsing or range check on what is set.
 */
package de.mibetix.tse;

public class TseChangePinForTimeAdminOutput {
	private String remainingRetries;

	public String getRemainingRetries() {
		return remainingRetries;
	}

	public void setRemainingRetries(String remainingRetries) {
		this.remainingRetries = remainingRetries;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		// A null count still prints, as the text null, through string concatenation.
		b.append("remainingRetries=" + this.remainingRetries);
		b.append("]");
		return b.toString();
	}
}
