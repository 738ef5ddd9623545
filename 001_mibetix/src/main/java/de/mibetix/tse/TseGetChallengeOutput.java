/*
 * The challenge string from the device; a login hash is computed over it.
 */
package de.mibetix.tse;

public class TseGetChallengeOutput {
	private String challenge;

	public String getChallenge() {
		return challenge;
	}
}
