/*
 * Command "UpdateTime"; only a result comes back, parsed as TseResponse.
 */
package de.mibetix.tse;

public class TseUpdateTimeFunction extends TseFunction {
	public TseUpdateTimeFunction(TseInput input) {
		super("UpdateTime", input, TseResponse.class.getName());
	}
}
