package de.mibetix.tse;

/**
 * One sale to sign, handed to ITse.sendCommand. Setting the result wakes the sender waiting on this
 * object; a null set after a result keeps the result, since a worker may clear it after success.
 */
public class TseTransaction {
	private String clientId;
	private String type;
	private String data;
	private TseTransactionResult tseTransactionResult;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public synchronized TseTransactionResult getTseTransactionResult() {
		return tseTransactionResult;
	}

	public synchronized void setTseTransactionResult(TseTransactionResult tseTransactionResult) {
		if (tseTransactionResult != null) {
			this.tseTransactionResult = tseTransactionResult;
		}
		notifyAll();
	}
}
