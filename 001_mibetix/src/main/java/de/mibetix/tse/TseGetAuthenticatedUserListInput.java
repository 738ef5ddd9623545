/*
 * Asks which users of a given role are logged in, optionally narrowed to one user id.
 */
package de.mibetix.tse;

public class TseGetAuthenticatedUserListInput extends TseInput {
	private String userRole;
	private String userId;

	public TseGetAuthenticatedUserListInput(String userRole, String userId) {
		this.userRole = userRole;
		this.userId = userId;
	}
}
