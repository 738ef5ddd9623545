/*
 * Groups three timeout values, for admin, timeAdmin and export, and prints them in that order,
 * comma-separated.
 */
package de.mibetix.tse;

public class TseGetTimeOutIntervalOutput {
	/**
	 * Each value is kept as the text it was set to; none is converted to a number or given a unit
	 * here.
	 */
	private String admin;
	private String timeAdmin;
	private String export;

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getTimeAdmin() {
		return timeAdmin;
	}

	public void setTimeAdmin(String timeAdmin) {
		this.timeAdmin = timeAdmin;
	}

	public String getExport() {
		return export;
	}

	public void setExport(String export) {
		this.export = export;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		b.append("admin=" + this.admin);
		b.append(",timeAdmin=" + this.timeAdmin);
		b.append(",export=" + this.export);
		b.append("]");
		return b.toString();
	}
}
