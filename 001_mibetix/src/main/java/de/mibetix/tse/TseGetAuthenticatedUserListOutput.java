package de.mibetix.tse;

import java.util.List;

/**
 * The users of the asked role that are logged in; read from the reply and printed with it.
 */
public class TseGetAuthenticatedUserListOutput {
	private List<String> authenticatedUserList;
}
