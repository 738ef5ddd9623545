/*
 * Command "LogOutForTimeAdmin"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseLogOutForTimeAdminFunction extends TseFunction {
	public TseLogOutForTimeAdminFunction(TseInput input) {
		super("LogOutForTimeAdmin", input, TseResponse.class.getName());
	}
}
