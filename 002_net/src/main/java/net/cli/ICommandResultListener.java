package net.cli;

/**
 * Receives each output line of a command as it is read.
 */
public interface ICommandResultListener {
	void result(String line);
}
