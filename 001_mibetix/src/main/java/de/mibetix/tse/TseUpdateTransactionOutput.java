/*
 * Holds logTime, signatureCtr and signature as plain strings and prints them comma-separated in
 * toString.
 */
package de.mibetix.tse;

public class TseUpdateTransactionOutput {
	private String logTime;
	/**
	 * Unlike TseStartTransactionOutput, the counter is text here, so numeric comparison requires
	 * parsing it first.
	 */
	private String signatureCtr;
	private String signature;

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getSignatureCtr() {
		return signatureCtr;
	}

	public void setSignatureCtr(String signatureCtr) {
		this.signatureCtr = signatureCtr;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TseGetChallengeOutput=[");
		b.append("logTime=" + this.logTime);
		b.append(",signatureCtr=" + this.signatureCtr);
		b.append(",signature=" + this.signature);
		b.append("]");
		return b.toString();
	}
}
