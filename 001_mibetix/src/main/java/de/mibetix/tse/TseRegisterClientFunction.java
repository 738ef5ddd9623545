/*
 * Command "RegisterClient"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseRegisterClientFunction extends TseFunction {
	public TseRegisterClientFunction(TseInput input) {
		super("RegisterClient", input, TseResponse.class.getName());
	}
}
