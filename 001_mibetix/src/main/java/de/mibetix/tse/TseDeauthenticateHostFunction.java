/*
 * Command "DeauthenticateHost"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseDeauthenticateHostFunction extends TseFunction {
	public TseDeauthenticateHostFunction(TseInput input) {
		super("DeauthenticateHost", input, TseResponse.class.getName());
	}
}
