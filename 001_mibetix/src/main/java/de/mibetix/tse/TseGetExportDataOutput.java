/*
 * Pairs exportData with exportStatus, both plain strings, and prints them together,
 * comma-separated, in toString.
 */
package de.mibetix.tse;

public class TseGetExportDataOutput {
	private String exportData;
	private String exportStatus;

	public String getExportData() {
		return exportData;
	}

	public void setExportData(String exportData) {
		this.exportData = exportData;
	}

	public String getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(String exportStatus) {
		this.exportStatus = exportStatus;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		// exportData is appended whole, so a large payload makes the string equally large; null
		// prints as null.
		b.append("exportData=" + this.exportData);
		b.append(",exportStatus=" + this.exportStatus);
		b.append("]");
		return b.toString();
	}
}
