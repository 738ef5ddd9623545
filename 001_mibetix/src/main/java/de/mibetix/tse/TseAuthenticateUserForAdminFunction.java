/*
 * Command "AuthenticateUserForAdmin"; the reply holds only a result, so TseResponse is the parse
 * target.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForAdminFunction extends TseFunction {
	public TseAuthenticateUserForAdminFunction(TseInput input) {
		super("AuthenticateUserForAdmin", input, TseResponse.class.getName());
	}
}
