/*
 * newDateTime is sent as text, so its format rests with the caller; useTimeSync is boxed and may
 * be null.
 */
package de.mibetix.tse;

public class TseUpdateTimeInput extends TseInput {
	private String userId;
	private String newDateTime;
	private Boolean useTimeSync;

	public TseUpdateTimeInput(String userId, String newDateTime, Boolean useTimeSync) {
		this.userId = userId;
		this.newDateTime = newDateTime;
		this.useTimeSync = useTimeSync;
	}
}
