/*
 * Command "GetAuthenticatedUserList"; its reply is parsed into the response type that carries the
 * user list.
 */
package de.mibetix.tse;

public class TseGetAuthenticatedUserListFunction extends TseFunction {
	public TseGetAuthenticatedUserListFunction(TseInput input) {
		super("GetAuthenticatedUserList", input, TseGetAuthenticatedUserListResponse.class.getName());
	}
}
