/*
 * Runs an interactive console driver for the connection class it extends, reading numeric commands
 * from standard input and printing results and stack traces to standard error. main picks between
 * two loops. manual opens a fresh socket for each command and brackets the work between
 * enableTseAccess and disableTseAccess. thread connects once and starts a new thread per
 * transaction or tar backup, so concurrent requests share the one connection object. Both loops
 * poll standard input without blocking, and an empty read falls through the switch as a no-op.
 */
package de.mibetix.tse.impl;

import com.google.gson.Gson;

import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseGetExportDataResponse;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

/**
 * Host, port and client id go straight to the superclass; the manual commands read the host, port
 * and clientId fields back for every new socket.
 */
public class EpsonSocketTseConnectionTest extends EpsonSocketTseConnection2 {

	public EpsonSocketTseConnectionTest(String host, int port, String clientId) throws IOException {
		super(host, port, clientId);
	}

	/**
	 * Numbers here match the case labels in manual; any unrecognised input reprints this list.
	 */
	private void menu() {
		System.err.println("0 purge");
		System.err.println("1 info");
		System.err.println("2 self test");
		System.err.println("3 list registered client ids");
		System.err.println("4 set time");
		System.err.println("5 register client");
		System.err.println("10 transact");
		System.err.println("11 backup tar");
		System.err.println("21 get admin users");
		System.err.println("22 get time admin users");
		System.err.println("80 setup");
		System.err.println("81 factory reset");
		System.err.println("99 exit");
	}

	/**
	 * Printed at start and again for any input other than an empty line, 10 or 11.
	 */
	private void threadMenu() {
		System.err.println("10 transact");
	}

	/**
	 * Collects JSON that may arrive in several chunks, counting braces to tell when the top-level
	 * object is complete.
	 */
	protected static class TseGetExportDataResponseJsonParser {

		/**
		 * Keeps every byte from every parse call until reset, including bytes after the top-level
		 * object closes.
		 */
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		/**
		 * Current brace depth; it drops below zero only on the byte that makes parse throw.
		 */
		private int opens = 0;
		private final Gson gson;

		public TseGetExportDataResponseJsonParser(Gson gson) {
			this.gson = gson;
		}

		/**
		 * Appends byte by byte and returns when the chunk is used up, so depth carries over to the
		 * next call. For {"a":{}} the depth goes 1, 2, 1, 0 and the loop keeps reading; one more }
		 * would make it -1 and throw.
		 */
		public void parse(byte[] data) throws IOException {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			int b;
			do {
				if (-1 == (b = in.read())) {
					return;
				}
				baos.write(b);
				if ('{' == b) {
					opens++;
				}
				if ('}' == b) {
					opens--;
				}
			} while (opens >= 0);

			// more closing than opening braces
			throw new IOException("Parse Exception");
		}

		/**
		 * Decodes the buffer as UTF-8 for Gson, so it should follow isReady; an unbalanced buffer
		 * is not a complete JSON object.
		 */
		public TseGetExportDataResponse toTseGetExportDataResponse() {
			return gson.fromJson(new String(baos.toByteArray(), StandardCharsets.UTF_8), TseGetExportDataResponse.class);
		}

		/**
		 * Depth zero also holds before any byte arrives, so an empty buffer reads as ready.
		 */
		public boolean isReady() {
			if (opens == 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Clears the collected bytes and the brace count.
		 */
		public void reset() {
			baos.reset();
			opens = 0;
		}
	}

	/**
	 * The argument manual selects the menu loop; no argument or any other value starts the
	 * threaded loop.
	 */
	public static void main(String[] args) throws Throwable {
		if (args.length > 0 && args[0].equals("manual")) {
			manual();
		} else {
			thread();
		}
	}

	/**
	 * Builds one transaction per run and sends it through the shared connection object on the
	 * calling worker thread.
	 */
	protected static class TrInvoker implements Runnable {

		EpsonSocketTseConnectionTest c;

		public TrInvoker(EpsonSocketTseConnectionTest c) {
			this.c = c;
		}

		@Override
		public void run() {
			TseTransaction tr = new TseTransaction();
			tr.setType("xxx");
			// Uses the default toString of this invoker, class name plus identity hash, so each
			// run sends distinct data.
			tr.setData("" + this);
			System.err.println("POST " + tr);
			c.sendCommand(tr);
			// Reads the result back from the same transaction object after sendCommand returns.
			System.err.println("Res: " + tr.getTseTransactionResult());
		}

	}

	/**
	 * Sends one tar backup command through the shared connection and prints the returned last
	 * state as a long.
	 */
	protected static class TarInvoker implements Runnable {

		EpsonSocketTseConnectionTest c;

		public TarInvoker(EpsonSocketTseConnectionTest c) {
			this.c = c;
		}

		@Override
		public void run() {

			TseCmdBackupTar tseCmdBackupTar = new TseCmdBackupTar();
			tseCmdBackupTar.setFile(new File("test-tar.tar"));
			// A null last state is what this command carries on its first run; the response
			// supplies the state to pass next time.
			tseCmdBackupTar.setLastState(null);
			c.sendCommand(tseCmdBackupTar);

			TseCmdBackupTarResponse tseCmdBackupTarResponse = tseCmdBackupTar.getTseCmdBackupTarResponse();
			// A null response prints nothing, and a failure converting the state bytes is printed
			// rather than stopping the thread.
			if (tseCmdBackupTarResponse != null) {

				try {
					System.err.println("Res: " + bytesToLong(tseCmdBackupTarResponse.getLastState()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static void thread() throws Throwable {
		boolean stop = false;
		// Host and port come from the tse.host and tse.port system properties, each with a
		// built-in default.
		EpsonSocketTseConnectionTest c = new EpsonSocketTseConnectionTest(System.getProperty("tse.host", "192.168.178.56"), Integer.getInteger("tse.port", 9100), "TG1P1");
		// Connects once before the loop; every worker thread started below uses this same object.
		c.connect();
		c.threadMenu();
		while (!stop) {
			String cmd = "";
			if (System.in.available() > 0) {
				byte[] buf = new byte[128];
				int b = System.in.read(buf);
				if (b > 0) {
					// The whole 128-byte buffer becomes the string, and trim strips both the
					// trailing newline and the unused zero bytes, since it removes every char up
					// to space.
					cmd = new String(buf).trim();
				}
			} else {
				try {
					// Short sleep keeps the loop from spinning while no input is waiting.
					Thread.sleep(59);
				} catch (InterruptedException e) {
					// nix
				}
			}

			switch (cmd) {
			case "":
				break;

			case "10":
				// Each command starts its own thread and the loop returns at once, so several
				// requests can overlap on c.
				new Thread(new TrInvoker(c)).start();
				break;

			case "11":
				new Thread(new TarInvoker(c)).start();
				break;

			default:
				c.threadMenu();
				break;
			}
		}

	}

	public static void manual() throws Throwable {
		boolean stop = false;
		// Unlike thread, no connect call here; each case below opens and closes its own socket.
		EpsonSocketTseConnectionTest c = new EpsonSocketTseConnectionTest(System.getProperty("tse.host", "192.168.178.56"), Integer.getInteger("tse.port", 9100), "TG1P1");
		c.menu();
		while (!stop) {
			String cmd = "";
			if (System.in.available() > 0) {
				byte[] buf = new byte[128];
				int b = System.in.read(buf);
				if (b > 0) {
					cmd = new String(buf).trim();
				}
			} else {
				try {
					Thread.sleep(59);
				} catch (InterruptedException e) {
					// nix
				}
			}

			switch (cmd) {
			case "":
				break;

			case "99":
				stop = true;
				break;
			case "1":
				// Each case follows this shape: new socket, 500 ms read timeout, enableTseAccess,
				// the commands, then disableTseAccess and close in nested finally blocks so both
				// run even when a command throws.
				Socket socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						EpsonInfo i = c.getEpsonInfo(socket);
						System.err.println(i);
						// Self test runs here only when the info reports it has not passed yet.
						if (!i.hasPassedSelfTest()) {
							c.epsonSelfTest(socket);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;
			case "2":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						EpsonInfo i = c.getEpsonInfo(socket);
						// Option 2 runs the self test every time, after reading the info.
						c.epsonSelfTest(socket);
						System.err.println(i);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;
			case "3":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						// Administrator login and self test come before listing the registered
						// client ids.
						c.loginAdministrator(socket, "<ADMIN_PIN>");
						c.epsonSelfTest(socket);
						HashSet<String> reg = c.listRegisteredClientIds(socket);
						System.err.println("" + reg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "4":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						// The time admin logs in under this client id before setTime is sent for
						// the same id.
						c.loginTimeAdmin(socket, c.clientId, "<ADMIN_PIN>");
						c.setTime(socket, c.clientId);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "5":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						c.loginAdministrator(socket, "<ADMIN_PIN>");
						c.registerClient(socket, c.clientId);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "10":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						EpsonInfo i = c.getEpsonInfo(socket);
						c.loginTimeAdmin(socket, c.clientId, "<ADMIN_PIN>");
						// The transaction uses the time admin login above and fixed type and
						// message text.
						TseTransactionResult tseTransactionResult = c.transact(socket, c.clientId, "Typ",
								"Meine Nachricht");

						// Public key and serial number arrive as standard Base64 and are
						// re-encoded URL-safe without padding; for example +/8= decodes to bytes
						// FB FF and becomes -_8.
						tseTransactionResult.setPublicKey(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64
								.getDecoder().decode(i.getTseInformation().getTsePublicKey().getBytes())));
						tseTransactionResult.setSignatureAlgorithm(i.getTseInformation().getSignatureAlgorithm());
						tseTransactionResult.setTimeFormat("unixTime");
						tseTransactionResult.setSerialNo(Base64.getUrlEncoder().withoutPadding()
								.encodeToString(Base64.getDecoder().decode(i.getTseInformation().getSerialNumber().getBytes())));

						System.err.println("TRANS " + tseTransactionResult);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "11":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						c.loginAdministrator(socket, "<ADMIN_PIN>");

						// A null result skips the backup entirely.
						Long transactionNo = c.getLastTransactionNumber(socket, c.clientId);

						if (transactionNo != null) {

							Long startNextBackup = transactionNo + 1;

							System.out.println(transactionNo);

							Long startNo = 0L;
							// Backs up from 0 through the last number; with client TG1P1 and last
							// number 42 the file is backup_TG1P1_0_42.tar.temp and 43 is printed
							// as the next start.
							File file = new File("backup_" + c.clientId + "_" + startNo + "_" + transactionNo + ".tar.temp");
							c.backupTar(socket, c.clientId, startNo, transactionNo, file);
							System.err.println("" + startNextBackup);

						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "21":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						c.loginAdministrator(socket, "<ADMIN_PIN>");
						c.getAdminUsers(socket);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "22":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						c.loginAdministrator(socket, "<ADMIN_PIN>");
						c.getTimeAdminUsers(socket);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "80":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						// Setup is sent after reading the info, with no login before it.
						c.setup(socket, "<SETUP_SECRET>", "<ADMIN_PIN>");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			case "81":
				socket = null;
				try {
					socket = new Socket(c.host, c.port);
					socket.setSoTimeout(500);
					c.enableTseAccess(socket);
					try {
						c.getEpsonInfo(socket);
						// Factory reset also runs after reading the info without any login.
						c.factoryReset(socket);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disableTseAccess(socket);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				break;

			default:
				c.menu();
				break;
			}
		}
	}

}
