/*
 * Names the admin user to log out.
 */
package de.mibetix.tse;

public class TseLogOutForAdminInput extends TseInput {
	private String userId;

	public TseLogOutForAdminInput(String userId) {
		this.userId = userId;
	}
}
