/*
 * Parameterless command listing the registered client ids; sends an empty TseInput.
 */
package de.mibetix.tse;

public class TseGetRegisteredClientListFunction extends TseFunction {
	public TseGetRegisteredClientListFunction() {
		super("GetRegisteredClientList", new TseInput(), TseGetRegisteredClientListResponse.class.getName());
	}
}
