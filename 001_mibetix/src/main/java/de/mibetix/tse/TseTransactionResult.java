/*
 * The signing details handed back for one sale, filled through setters. In the tests the first
 * transaction gets number 1 with a signature count of 2, its start time is never after its end
 * time, and serialNo is URL-safe Base64 of the same bytes the storage info gives in standard
 * Base64.
 */
package de.mibetix.tse;

import java.util.Date;

public class TseTransactionResult {
	private Date startTs;
	private Date endTs;
	/**
	 * A primitive int, so it reads 0 until set, while transactionNo stays null.
	 */
	private int signatureCount;
	private Long transactionNo;
	private String signature;
	private String publicKey;
	private String signatureAlgorithm;
	private String timeFormat;
	private String serialNo;

	public Date getStartTs() {
		return startTs;
	}

	public void setStartTs(Date startTs) {
		this.startTs = startTs;
	}

	public Date getEndTs() {
		return endTs;
	}

	public void setEndTs(Date endTs) {
		this.endTs = endTs;
	}

	public int getSignatureCount() {
		return signatureCount;
	}

	public void setSignatureCount(int signatureCount) {
		this.signatureCount = signatureCount;
	}

	public Long getTransactionNo() {
		return transactionNo;
	}

	public void setTransactionNo(Long transactionNo) {
		this.transactionNo = transactionNo;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	@Override
	public String toString() {
		// Lists transactionNo first, ahead of the timestamps, and includes every field, publicKey
		// last.
		return "TseTransactionResult [transactionNo=" + transactionNo + ", startTs=" + startTs + ", endTs=" + endTs
				+ ", signatureCount=" + signatureCount + ", signature=" + signature + ", serialNo=" + serialNo
				+ ", signatureAlgorithm=" + signatureAlgorithm + ", timeFormat=" + timeFormat + ", publicKey="
				+ publicKey + "]";
	}
}
