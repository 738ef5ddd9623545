/*
 * Result of one backup run, filled through setters, with only lastState readable back. toString
 * prints lastState element by element through Arrays.toString, so the byte values show rather than
 * an array reference.
 */
package de.mibetix.tse;

import java.util.Arrays;

/**
 * lastState is where the next backup starts; the signature counts span the exported log.
 */
public class TseCmdBackupTarResponse {
	/**
	 * Boxed, so it stays null and prints as "null" until setNo is called.
	 */
	private Long no;
	private byte[] lastState;
	private long fromSignatureCount;
	private long toSignatureCount;

	public void setNo(Long no) {
		this.no = no;
	}

	/**
	 * The caller passes this back as the start of the next backup; after one signed transaction it
	 * equals longToBytes(2L), and after one more it equals longToBytes(3L).
	 */
	public byte[] getLastState() {
		return lastState;
	}

	public void setLastState(byte[] lastState) {
		this.lastState = lastState;
	}

	public void setFromSignatureCount(long fromSignatureCount) {
		this.fromSignatureCount = fromSignatureCount;
	}

	public void setToSignatureCount(long toSignatureCount) {
		this.toSignatureCount = toSignatureCount;
	}

	@Override
	public String toString() {
		return "TseCmdBackupTarResponse [no=" + no + ", lastState=" + Arrays.toString(lastState)
				+ ", fromSignatureCount=" + fromSignatureCount + ", toSignatureCount=" + toSignatureCount + "]";
	}
}
