/*
 * Holds five transaction values as set, with no checks, and prints them in declaration order,
 * comma-separated, through toString.
 */
package de.mibetix.tse;

public class TseStartTransactionOutput {
	/**
	 * Numeric values are boxed, so an unset transactionNumber or signatureCtr stays null and
	 * prints as null.
	 */
	private Long transactionNumber;
	private String logTime;
	private String serialNo;
	/**
	 * signatureCtr is an Integer here but a String in TseUpdateTransactionOutput, so comparing the
	 * two needs a conversion.
	 */
	private Integer signatureCtr;
	private String signature;

	public Long getTransactionNumber() {
		return transactionNumber;
	}

	public void setTransactionNumber(Long transactionNumber) {
		this.transactionNumber = transactionNumber;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public Integer getSignatureCtr() {
		return signatureCtr;
	}

	public void setSignatureCtr(Integer signatureCtr) {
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
		b.append("transactionNumber=" + this.transactionNumber);
		b.append(",logTime=" + this.logTime);
		b.append(",serialNo=" + this.serialNo);
		b.append(",signatureCtr=" + this.signatureCtr);
		b.append(",signature=" + this.signature);
		b.append("]");
		return b.toString();
	}
}
