/*
 * Admin login parameters: user id, PIN, and the hash answering the challenge fetched just before
 * for the same user.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForAdminInput extends TseInput {
	private String userId;
	private String pin;
	private String hash;

	public TseAuthenticateUserForAdminInput(String userId, String pin, String hash) {
		this.userId = userId;
		this.pin = pin;
		this.hash = hash;
	}
}
