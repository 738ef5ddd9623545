/*
 * Parameterless self-test command; sends an empty TseInput and reads back only a result.
 */
package de.mibetix.tse;

public class TseRunTSESelfTestFunction extends TseFunction {
	public TseRunTSESelfTestFunction() {
		super("RunTSESelfTest", new TseInput(), TseResponse.class.getName());
	}
}
