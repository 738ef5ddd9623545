/*
 * Setup parameters: the PUK plus the initial admin and time-admin PINs, all sent as strings.
 */
package de.mibetix.tse;

public class TseSetupInput extends TseInput {
	private String puk;
	private String adminPin;
	private String timeAdminPin;

	public TseSetupInput(String puk, String adminPin, String timeAdminPin) {
		this.puk = puk;
		this.adminPin = adminPin;
		this.timeAdminPin = timeAdminPin;
	}
}
