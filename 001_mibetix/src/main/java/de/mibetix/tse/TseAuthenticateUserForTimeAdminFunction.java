/*
 * Command "AuthenticateUserForTimeAdmin"; the reply holds only a result, so TseResponse is the
 * parse target.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForTimeAdminFunction extends TseFunction {
	public TseAuthenticateUserForTimeAdminFunction(TseInput input) {
		super("AuthenticateUserForTimeAdmin", input, TseResponse.class.getName());
	}
}
