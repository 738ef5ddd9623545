/*
 * Collects a status snapshot in ten mutable fields filled through setters. Nothing is validated or
 * derived: each getter returns exactly what was last set, and toString lists every field in
 * declaration order. Flags and the expiry date stay strings, while counts and timing use boxed
 * Long values.
 */
package de.mibetix.tse;

public class TseInformation {

	/**
	 * Kept as a string, not a boolean, so any yes or no meaning depends on the text a caller
	 * stores.
	 */
	private String hasPassedSelfTest;
	private String hasValidTime;
	/**
	 * Stored as text, whereas ITse.getCertificateExpirationDate returns a Date.
	 */
	private String certificateExpirationDate;
	/**
	 * These three boxed Long fields are null until set, and unboxing such a null into a long
	 * throws NullPointerException.
	 */
	private Long remainingSignatures;
	private Long tseCapacity;
	private Long timeUntilNextSelfTest;
	private String serialNumber;
	private String signatureAlgorithm;
	private String tsePublicKey;
	/**
	 * Also plain text; whatever state value is stored is returned and printed unchanged.
	 */
	private String tseInitializationState;

	public String getHasPassedSelfTest() {
		return hasPassedSelfTest;
	}

	public void setHasPassedSelfTest(String hasPassedSelfTest) {
		this.hasPassedSelfTest = hasPassedSelfTest;
	}

	public String getHasValidTime() {
		return hasValidTime;
	}

	public void setHasValidTime(String hasValidTime) {
		this.hasValidTime = hasValidTime;
	}

	public String getCertificateExpirationDate() {
		return certificateExpirationDate;
	}

	public void setCertificateExpirationDate(String certificateExpirationDate) {
		this.certificateExpirationDate = certificateExpirationDate;
	}

	public Long getRemainingSignatures() {
		return remainingSignatures;
	}

	public void setRemainingSignatures(Long remainingSignatures) {
		this.remainingSignatures = remainingSignatures;
	}

	public Long getTseCapacity() {
		return tseCapacity;
	}

	public void setTseCapacity(Long tseCapacity) {
		this.tseCapacity = tseCapacity;
	}

	public Long getTimeUntilNextSelfTest() {
		return timeUntilNextSelfTest;
	}

	public void setTimeUntilNextSelfTest(Long timeUntilNextSelfTest) {
		this.timeUntilNextSelfTest = timeUntilNextSelfTest;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getTseInitializationState() {
		return tseInitializationState;
	}

	public void setTseInitializationState(String tseInitializationState) {
		this.tseInitializationState = tseInitializationState;
	}

	public String getTsePublicKey() {
		return tsePublicKey;
	}

	public void setTsePublicKey(String tsePublicKey) {
		this.tsePublicKey = tsePublicKey;
	}

	@Override
	public String toString() {
		// Null fields print as the word null, so an unfilled snapshot still produces a complete
		// line.
		return "TseInformation [hasPassedSelfTest=" + hasPassedSelfTest + ", hasValidTime=" + hasValidTime
				+ ", certificateExpirationDate=" + certificateExpirationDate + ", remainingSignatures="
				+ remainingSignatures + ", tseCapacity=" + tseCapacity + ", timeUntilNextSelfTest="
				+ timeUntilNextSelfTest + ", serialNumber=" + serialNumber + ", signatureAlgorithm="
				+ signatureAlgorithm + ", tsePublicKey=" + tsePublicKey + ", tseInitializationState="
				+ tseInitializationState + "]";
	}

}
