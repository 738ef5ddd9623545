/*
 * Host login parameters: the user id and the hash computed from that user's latest challenge.
 */
package de.mibetix.tse;

public class TseAuthenticateHostInput extends TseInput {
	private String userId;
	private String hash;

	public TseAuthenticateHostInput(String userId, String hash) {
		this.userId = userId;
		this.hash = hash;
	}
}
