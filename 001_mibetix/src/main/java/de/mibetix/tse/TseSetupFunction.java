/*
 * Command "Setup"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseSetupFunction extends TseFunction {
	public TseSetupFunction(TseInput input) {
		super("Setup", input, TseResponse.class.getName());
	}
}
