/*
 * Names the time-admin user, a client id, to log out.
 */
package de.mibetix.tse;

public class TseLogOutForTimeAdminInput extends TseInput {
	private String userId;

	public TseLogOutForTimeAdminInput(String userId) {
		this.userId = userId;
	}
}
