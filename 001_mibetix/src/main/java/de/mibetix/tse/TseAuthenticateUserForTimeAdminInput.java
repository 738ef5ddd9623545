/*
 * Time-admin login parameters: the client id as user id, the PIN, and the hash answering that
 * client's latest challenge.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForTimeAdminInput extends TseInput {
	private String userId;
	private String pin;
	private String hash;

	public TseAuthenticateUserForTimeAdminInput(String userId, String pin, String hash) {
		this.userId = userId;
		this.pin = pin;
		this.hash = hash;
	}
}
