/*
 * The client ids the device has registered, for example exactly "TG1P1" once one client is
 * registered.
 */
package de.mibetix.tse;

import java.util.List;

public class TseGetRegisteredClientListOutput {
	private List<String> registeredClientIdList;

	public List<String> getRegisteredClientIdList() {
		return registeredClientIdList;
	}
}
