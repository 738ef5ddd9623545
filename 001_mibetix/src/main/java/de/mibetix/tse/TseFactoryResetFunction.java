/*
 * Parameterless command; it sends an empty TseInput and reads back only a result.
 */
package de.mibetix.tse;

public class TseFactoryResetFunction extends TseFunction {
	public TseFactoryResetFunction() {
		super("FactoryReset", new TseInput(), TseResponse.class.getName());
	}
}
