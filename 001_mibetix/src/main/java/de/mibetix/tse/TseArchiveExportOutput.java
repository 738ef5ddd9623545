/*
 * Carries one tarSize string, unparsed, and renders it inside brackets through toString.
 */
package de.mibetix.tse;

public class TseArchiveExportOutput {
	private String tarSize;

	public String getTarSize() {
		return tarSize;
	}

	public void setTarSize(String tarSize) {
		this.tarSize = tarSize;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		// A null tarSize prints as the word null through string concatenation.
		b.append("tarSize=" + this.tarSize);
		b.append("]");
		return b.toString();
	}
}
