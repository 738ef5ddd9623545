/*
 * Reply to the authenticated-user query; getOutput holds the list of logged-in users.
 */
package de.mibetix.tse;

public class TseGetAuthenticatedUserListResponse extends TseResponse {
	private TseGetAuthenticatedUserListOutput output;

	public TseGetAuthenticatedUserListOutput getOutput() {
		return output;
	}
}
