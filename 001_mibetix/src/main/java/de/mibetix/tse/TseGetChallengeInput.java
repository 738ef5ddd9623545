/*
 * Names the user a challenge is requested for, before that user authenticates.
 */
package de.mibetix.tse;

public class TseGetChallengeInput extends TseInput {
	private String userId;

	public TseGetChallengeInput(String userId) {
		this.userId = userId;
	}
}
