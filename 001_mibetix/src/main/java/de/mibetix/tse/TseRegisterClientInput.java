/*
 * Names the client id to register with the device.
 */
package de.mibetix.tse;

public class TseRegisterClientInput extends TseInput {
	private String clientId;

	public TseRegisterClientInput(String clientId) {
		this.clientId = clientId;
	}
}
