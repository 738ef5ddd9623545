package de.mibetix.tse;

import com.google.gson.Gson;

/**
 * A device reply. The result is EXECUTION_OK on success and an error name otherwise. Commands
 * whose reply carries data use a subclass with an output.
 */
public class TseResponse {
	private String result;

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + new Gson().toJson(this);
	}
}
