package de.mibetix.tse;

/**
 * One device command as it is sent in JSON: its name and its input. The response class name tells
 * the reader which class the reply is parsed into; it is transient, so it stays out of the JSON.
 */
public class TseFunction {
	private String function;
	private TseInput input;
	private transient String responseClassName;

	public TseFunction(String function, TseInput input, String responseClassName) {
		this.function = function;
		this.input = input;
		this.responseClassName = responseClassName;
	}

	public String getResponseClassName() {
		return responseClassName;
	}
}
