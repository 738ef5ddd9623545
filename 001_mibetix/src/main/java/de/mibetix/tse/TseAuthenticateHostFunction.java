/*
 * Command "AuthenticateHost"; its reply carries only a result, so it is parsed as a plain
 * TseResponse.
 */
package de.mibetix.tse;

public class TseAuthenticateHostFunction extends TseFunction {
	public TseAuthenticateHostFunction(TseInput input) {
		super("AuthenticateHost", input, TseResponse.class.getName());
	}
}
