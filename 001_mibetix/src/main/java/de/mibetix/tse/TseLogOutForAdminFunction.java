/*
 * Command "LogOutForAdmin"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseLogOutForAdminFunction extends TseFunction {
	public TseLogOutForAdminFunction(TseInput input) {
		super("LogOutForAdmin", input, TseResponse.class.getName());
	}
}
