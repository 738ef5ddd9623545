/*
 * Reply to the client list query; getOutput carries the id list.
 */
package de.mibetix.tse;

public class TseGetRegisteredClientListResponse extends TseResponse {
	private TseGetRegisteredClientListOutput output;

	public TseGetRegisteredClientListOutput getOutput() {
		return output;
	}
}
