package de.mibetix.tse;

import java.io.File;

/**
 * A backup to write into file, starting from lastState (null: from the beginning). Setting the
 * response wakes the sender waiting on this object; a null set after a response keeps it.
 */
public class TseCmdBackupTar {
	private File file;
	private byte[] lastState;
	private TseCmdBackupTarResponse tseCmdBackupTarResponse;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public byte[] getLastState() {
		return lastState;
	}

	public void setLastState(byte[] lastState) {
		this.lastState = lastState;
	}

	public synchronized TseCmdBackupTarResponse getTseCmdBackupTarResponse() {
		return tseCmdBackupTarResponse;
	}

	public synchronized void setTseCmdBackupTarResponse(TseCmdBackupTarResponse tseCmdBackupTarResponse) {
		if (tseCmdBackupTarResponse != null) {
			this.tseCmdBackupTarResponse = tseCmdBackupTarResponse;
		}
		notifyAll();
	}
}
