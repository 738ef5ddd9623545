/*
 * Signing details read from a FinishTransaction reply: the log time as text, the signature counter
 * and the signature; it has only getters.
 */
package de.mibetix.tse;

public class TseFinishTransactionOutput {
	private String logTime;
	private Long signatureCounter;
	private String signature;

	public String getLogTime() {
		return logTime;
	}

	public Long getSignatureCounter() {
		return signatureCounter;
	}

	public String getSignature() {
		return signature;
	}
}
