/*
 * Names the user whose host authentication is ended.
 */
package de.mibetix.tse;

public class TseDeauthenticateHostInput extends TseInput {
	private String userId;

	public TseDeauthenticateHostInput(String userId) {
		this.userId = userId;
	}
}
