/*
 * A mutable holder whose fields are all set through setters, though only some can be read back
 * here: configured, type, clientId and mountPoint have setters but no getters in this class. The
 * cached device values (algorithm, version, time format, certificate expiry, remaining signatures,
 * serial number and public key) are the ones read back.
 */
package de.mibetix.tse;

import java.util.Date;

/**
 * What the web app reports about the configured TSE; the connections also keep their cached device
 * values in one.
 */
public class TseStatus {
	/**
	 * Defaults to false, as does connected, until the matching setter runs.
	 */
	private boolean configured;
	private boolean connected;
	private String type;
	private String clientId;
	private String mountPoint;
	private String signatureAlgorithm;
	private String version;
	private String timeFormat;
	/**
	 * Boxed or object-typed like remainingSignatures, so it stays null until a value is cached.
	 */
	private Date certificateExpirationDate;
	/**
	 * A Long rather than a long, so null can stand apart from a count of zero.
	 */
	private Long remainingSignatures;
	private String serialNumber;
	private String publicKey;

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public Date getCertificateExpirationDate() {
		return certificateExpirationDate;
	}

	public void setCertificateExpirationDate(Date certificateExpirationDate) {
		this.certificateExpirationDate = certificateExpirationDate;
	}

	public Long getRemainingSignatures() {
		return remainingSignatures;
	}

	public void setRemainingSignatures(Long remainingSignatures) {
		this.remainingSignatures = remainingSignatures;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
