/*
 * Runs a TSE on a WormStore through one worker thread, started by connect(), which alone opens and
 * uses the store. The worker in run() is a state machine: open the store, self-test (or set up an
 * unregistered client), admin login, set the clock and read device info, then alternate between
 * one queued command (state 7) and housekeeping (state 8). Callers pass commands to sendCommand(),
 * which queues them and blocks for up to 30 seconds, and the worker writes results back into the
 * command objects. Any store error drops to state 0, which closes the store, retries at most every
 * 10 seconds and meanwhile answers queued commands with null.
 */
package de.mibetix.tse.impl;

import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormExportTarIncrementalCallback;
import com.secureflashcard.wormapi.WormExportTarIncrementalResponse;
import com.secureflashcard.wormapi.WormInformation;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormTransactionResponse;
import com.secureflashcard.wormapi.WormUserId;

import de.mibetix.tse.AbstractTse;
import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseResponse;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SwissbitTse extends AbstractTse {

	// admin PIN, PUK and credential seed: settings tse.pin, tse.puk and tse.seed of the JVM, these
	// values when unset
	private static final byte[] pin = System.getProperty("tse.pin", "\0\0\0\0\0").getBytes(StandardCharsets.UTF_8);

	private static final byte[] puk = System.getProperty("tse.puk", "\0\0\0\0\0\0").getBytes(StandardCharsets.UTF_8);

	private static final String CREDENTIAL_SEED = System.getProperty("tse.seed", "SwissbitSwissbit");

	/**
	 * Worker running run(); null before connect() and after close(), which is how connect() tells
	 * whether a worker already exists.
	 */
	private Thread thread = null;

	/**
	 * Path handed to the WormStore constructor in state 1 on every reconnect.
	 */
	private String mountPoint;

	/**
	 * Client id used for self-test, setup and state-change log lines; transactions use the id
	 * carried by each command instead.
	 */
	private String clientId = null;

	/**
	 * Filled in state 6 and read by the getters and by each transaction result; null until the
	 * worker first reaches state 6.
	 */
	private String tseSignatureAlgorithm;

	private String tseVersion;

	private String tseTimeFormat;

	private Date tseCertificateExpirationDate;

	/**
	 * Set from the info read in state 6; state 6 nulls it and the other info-derived fields first,
	 * so a failed read leaves them null rather than stale.
	 */
	private Long tseRemainingSignatures;

	private String tseSerialNumber;

	private String tsePublicKey;

	public SwissbitTse(final String mountPoint, final String clientId) throws IOException {
		this.mountPoint = mountPoint;
		this.clientId = clientId;

	}

    @Override
	public boolean isInitialized() {
		return false;
	}

    @Override
	public String getSignatureAlgorithm() {
		return this.tseSignatureAlgorithm;
	}

    @Override
	public String getVersion() {
		return this.tseVersion;
	}

    @Override
	public String getTimeFormat() {
		return this.tseTimeFormat;
	}

    @Override
	public Date getCertificateExpirationDate() {
		return this.tseCertificateExpirationDate;
	}

    @Override
	public Long getRemainingSignatures() {
		return this.tseRemainingSignatures;
	}

    @Override
	public String getSerialNumber() {
		return this.tseSerialNumber;
	}

    @Override
	public String getPublicKey() {
		return this.tsePublicKey;
	}

	/**
	 * Copies the store's registered client ids into a new list; a null store or a null array from
	 * the store gives an empty list, never null.
	 */
	public List<String> listRegisteredClients(WormStore wormStore) {
		ArrayList<String> clientIds = new ArrayList<String>();
		if (wormStore != null) {
			String[] clients = wormStore.tse_listRegisteredClients();
			if (clients != null) {
				for (String registered : clients) {
					clientIds.add(registered);
				}
				return clientIds;
			}
		}
		return clientIds;
	}

	@Override
	public void close() {
		// The worker sees stop at the top of its next pass. Every sender blocked in sendCommand is
		// woken, and close waits until the worker has ended and closed its store.
		this.stop = true;
		// Holds the queue lock while notifying so no sender can enqueue between the notifications
		// and the stop check.
		synchronized (this.queue) {
			for (Object q : this.queue) {
				synchronized (q) {
					q.notifyAll();
				}
			}
			this.queue.notifyAll();
		}
		if (thread != null) {
			try {
				// An interrupt while joining is swallowed, so close() may return before the worker
				// has ended; thread is cleared either way.
				thread.join();
			} catch (InterruptedException ign) {
			}
		}
		thread = null;
	}

    @Override
	public void connect() throws IOException {
		// Only one worker is started per instance until close(); after close() a new one starts
		// afresh.
		if (thread == null) {
			// Reset before starting so a worker started after close() runs instead of exiting at
			// once, and begins again from a closed store.
			this.stop = false;
			this.state = 0;
			thread = new Thread(this);
			thread.start();
		}
	}

    @Override
	public void testConnection() throws IOException {
	}

	@Override
	public boolean isConnected() {
		// True from state 3 onward, that is once the store is open and self-test either passed or
		// found the client unregistered; setup and login may still fail and drop back to 0.
		if (this.state > 2) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public TseGetChallengeResponse getChallenge(TseGetChallengeInput getChallengeInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse authenticateUserForAdmin(final TseAuthenticateUserForAdminInput tseInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse authenticateUserForTimeAdmin(TseAuthenticateUserForTimeAdminInput tseInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse authenticateHost(final TseAuthenticateHostInput tseInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse logOutUserForAdmin(final TseLogOutForAdminInput tseInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse logOutUserForTimeAdmin(final TseLogOutForTimeAdminInput tseInput) throws IOException {
		return null;
	}

	@Override
	public TseResponse deauthenticateHost(final TseDeauthenticateHostInput tseInput) throws IOException {
		return null;
	}

	/**
	 * Streams incremental TAR export chunks straight into a file opened when it is built; the file
	 * is truncated or created at construction.
	 */
	private class ExportReceiver extends WormExportTarIncrementalCallback {
		private File file;

		private OutputStream out;

		private boolean fail = false;

		public ExportReceiver(final File file) throws IOException {
			this.file = file;
			this.out = new FileOutputStream(file);
		}

		@Override
		public int onNewData(byte[] data, long processedBlocks, long totalBlocks) {
			try {
				this.out.write(data, 0, data.length);
				this.out.flush();
				return 0;
			} catch (IOException ign) {
				this.fail = true;
				return -1;
			}
		}

		/**
		 * Safe to call more than once: out is nulled after the first close, so later calls do
		 * nothing.
		 */
		public void close() {
			if (out != null) {
				try {
					this.out.flush();
					this.out.close();
				} catch (IOException ign) {
				}
				this.out = null;
			}
		}

	}

	private boolean stop = false;

	/**
	 * FIFO of pending commands shared by senders and the worker; always touched under its own
	 * lock, and its monitor wakes the worker when a command arrives.
	 */
	private Vector<Object> queue = new Vector<Object>();

	/**
	 * Worker state 0 to 8; written only by the worker, except for the reset in connect().
	 */
	private int state = 0;

	// Worker loop: connect, self-test (setup if unregistered), login, set time, then process queued commands
	public void run() {
		WormStore wormStore = null;
		long lastInfo = 0;
		long lastSetTime = 0;
		long lastSelfTest = 0;
		long lastConnectAttempt = 0;
		int prevState = 0;

		while (true) {
			if (this.stop) {
				if (wormStore != null) {
					wormStore.close();
				}
				return;
			}
			if (this.state != prevState) {
				// Passes between 7 and 8 happen on every loop, so they are not logged.
				if (!(this.state == 7 && prevState == 8 || this.state == 8 && prevState == 7)) {
					System.err.println(this.clientId + " STATE CHANGE " + prevState + " --> " + this.state);
				}
				prevState = this.state;
			}

			switch (this.state) {
			case 0:
				if (wormStore != null) {
					wormStore.close();
					wormStore = null;
				}
				// lastConnectAttempt starts at 0, so the first pass goes straight to state 1;
				// after a failed attempt at time T the next one waits until the clock passes T +
				// 10000 ms.
				if (lastConnectAttempt + 10000 < System.currentTimeMillis()) {
					lastConnectAttempt = System.currentTimeMillis();
					this.state = 1;
				} else {
					Object command = null;
					synchronized (this.queue) {
						if (this.queue.size() > 0) {
							command = this.queue.remove(0);
						} else {
							try {
								this.queue.wait(50);
							} catch (InterruptedException ign) {
							}
						}
					}
					// While disconnected each queued command is answered at once with a null
					// result instead of waiting for the store.
					if (command != null) {
						if (command instanceof TseTransaction) {
							TseTransaction tseTransaction = (TseTransaction) command;
							tseTransaction.setTseTransactionResult(null);
						} else if (command instanceof TseCmdBackupTar) {
							TseCmdBackupTar tseCmdBackupTar = (TseCmdBackupTar) command;
							tseCmdBackupTar.setTseCmdBackupTarResponse(null);
						}
					}
				}
				break;
			case 1:
				try {
					wormStore = new WormStore(this.mountPoint);
					this.state = 2;
				} catch (WormException ex) {
					ex.printStackTrace();
					this.state = 0;
				}
				break;
			case 2:
				try {
					wormStore.tse_runSelfTest(this.clientId);
					lastSelfTest = System.currentTimeMillis();
					this.state = 4;
				} catch (WormException ex) {
					ex.printStackTrace();
					// An unregistered client is not an error: it leads to setup, which registers
					// it and joins the login path.
					if (ex.error() == WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) {
						this.state = 3;
					} else {
						this.state = 0;
					}
				}
				break;
			case 3:

				try {
					// PUK, then the same admin PIN passed twice, then the client id; the seed
					// bytes use the platform default charset.
					wormStore.tse_setup(CREDENTIAL_SEED.getBytes(), puk, pin, pin, this.clientId);
					this.state = 4;
				} catch (WormException ex) {
					ex.printStackTrace();
					this.state = 0;
				}
				break;
			case 4:
				try {
					wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);
					this.state = 5;
				} catch (WormException ex) {
					ex.printStackTrace();
					this.state = 0;
				}
				break;
			case 5:
				try {
					// The store takes whole seconds: 12345 ms becomes 12, the remainder dropped by
					// integer division.
					wormStore.tse_updateTime(System.currentTimeMillis() / 1000);
					lastSetTime = System.currentTimeMillis();
					this.state = 6;
				} catch (WormException ex) {
					ex.printStackTrace();
					this.state = 0;
				}
				break;
			case 6:

				try {
					this.tsePublicKey = null;
					this.tseSerialNumber = null;
					this.tseRemainingSignatures = null;
					this.tseCertificateExpirationDate = null;
					// These three come from static calls and are set before the info read, so they
					// survive an info failure that nulls the rest.
					this.tseTimeFormat = WormStore.logTimeFormat();
					this.tseVersion = WormStore.version();
					this.tseSignatureAlgorithm = WormStore.signatureAlgorithm();

					try (WormInformation information = wormStore.info()) {
						// Device times are seconds; multiplying by 1000L in long arithmetic gives
						// the milliseconds Date needs.
						this.tseCertificateExpirationDate = new Date(information.certificateExpirationDate() * 1000L);
						this.tseRemainingSignatures = information.remainingSignatures();
						// Serial and key use URL-safe Base64 with padding, unlike the unpadded
						// signatures below.
						this.tseSerialNumber = Base64.getUrlEncoder().encodeToString(information.tseSerialNumber());
						this.tsePublicKey = Base64.getUrlEncoder().encodeToString(information.tsePublicKey());
					}
					this.state = 7;
				} catch (WormException ex) {
					ex.printStackTrace();
					this.state = 0;
				}
				break;
			case 7:
		         Object command = null;
		            synchronized (queue) {
		                // Takes at most one command per pass so housekeeping in state 8 runs
		                // between commands; an empty queue waits up to 250 ms for a notify.
		                if (queue.size() > 0) {
		                    command = queue.remove(0);
		                } else {
		                    try {
		                        queue.wait(250);
		                    } catch (InterruptedException ign) {
		                    }
		                }
		            }
		            if (command != null) {
		               if (command instanceof TseTransaction) {
		                  TseTransaction tseTransaction = (TseTransaction)command;
		                  try {
		                     System.err.println("START TRANS ");
		                     // Each transaction is started and finished at once with the fixed
		                     // data "End". Start time and number come from the start response;
		                     // end time, counter and signature come from the finish response.
		                     WormTransactionResponse response1 = wormStore.transaction_start(tseTransaction.getClientId(), tseTransaction.getData().getBytes(StandardCharsets.UTF_8), tseTransaction.getType());
		                     System.err.println("R1 " + Base64.getUrlEncoder().withoutPadding().encodeToString(response1.signature()));
		                     WormTransactionResponse response2 = wormStore.transaction_finish(tseTransaction.getClientId(), response1.transactionNumber(), "End".getBytes(), tseTransaction.getType());
		                     System.err.println("R2 " + Base64.getUrlEncoder().withoutPadding().encodeToString(response2.signature()));

		                     // Device fields come from the values cached in state 6, not from this
		                     // transaction's responses.
		                     TseTransactionResult tseTransactionResult = new TseTransactionResult();
		                     tseTransactionResult.setStartTs(new Date(response1.logTime() * 1000L));
		                     tseTransactionResult.setEndTs(new Date(response2.logTime() * 1000L));
		                     tseTransactionResult.setSignatureCount(response2.signatureCounter());
		                     tseTransactionResult.setTransactionNo(response1.transactionNumber());
		                     tseTransactionResult.setSignature(Base64.getUrlEncoder().withoutPadding().encodeToString(response2.signature()));
		                     tseTransactionResult.setPublicKey(this.tsePublicKey);
		                     tseTransactionResult.setSignatureAlgorithm(this.tseSignatureAlgorithm);
		                     tseTransactionResult.setTimeFormat(this.tseTimeFormat);
		                     tseTransactionResult.setSerialNo(this.tseSerialNumber);
		                     tseTransaction.setTseTransactionResult(tseTransactionResult);
		                  } catch (Exception ex) {
		                     // Any failure, including a store error, gives a null result, and the
		                     // worker stays in state 7/8 rather than reconnecting.
		                     tseTransaction.setTseTransactionResult(null);
		                     ex.printStackTrace();
		                  }
		               } else if (command instanceof TseCmdBackupTar) {
		                  System.err.println("START Backup ");
		                  TseCmdBackupTar tseCmdBackupTar = (TseCmdBackupTar)command;
		                  ExportReceiver rec = null;
		                  try {
		                     rec = new ExportReceiver(tseCmdBackupTar.getFile());
		                     byte[] lastState = tseCmdBackupTar.getLastState();
		                     WormExportTarIncrementalResponse res = wormStore.export_tar_incremental(lastState, rec);
		                     TseCmdBackupTarResponse resp = new TseCmdBackupTarResponse();
		                     resp.setLastState(res.newState());
		                     resp.setFromSignatureCount(res.firstSignatureCounter());
		                     resp.setToSignatureCount(res.lastSignatureCounter());
		                     System.err.println("BACKUP RESP " + resp);
		                     // The file is closed before the response is published, so a reader of
		                     // the response sees the whole archive.
		                     rec.close();
		                     rec = null;
		                     tseCmdBackupTar.setTseCmdBackupTarResponse(resp);
		                  } catch (WormException ex) {
		                     if (rec != null) {
		                        rec.close();
		                        rec = null;
		                     }

		                     tseCmdBackupTar.setTseCmdBackupTarResponse(null);
		                     // An export with nothing new also ends with a null response, but is
		                     // not logged.
		                     if (ex.error() != WormError.WORM_ERROR_INCREMENTAL_EXPORT_NO_DATA) {
		                        ex.printStackTrace();
		                     }
		                  } catch (Exception ex) {
		                     if (rec != null) {
		                        rec.close();
		                        rec = null;
		                     }

		                     tseCmdBackupTar.setTseCmdBackupTarResponse(null);
		                     ex.printStackTrace();
		                  } finally {
		                     if (rec != null) {
		                        rec.close();
		                        rec = null;
		                     }

		                  }
		               }
		            }

		            this.state = 8;
		            break;
			case 8:
				// Every 10 seconds a throwaway info read probes the store; a failure drops to
				// state 0 and a full reconnect.
				if (lastInfo + 10000 < System.currentTimeMillis()) {
					try {
						try {
							wormStore.info().close();
						} catch (WormException ex) {
							ex.printStackTrace();
							this.state = 0;
							break;
						}
						lastInfo = System.currentTimeMillis();
					} catch (WormException ex) {
						ex.printStackTrace();
						this.state = 0;
						break;
					}
				}
				// Re-entering at state 2 also repeats login, time setting and the info read.
				if (lastSelfTest + EpsonSocketTseConnection2.MILLIS_BETWEEN_SELF_TEST < System.currentTimeMillis()) {
					try {
						System.err.println("TRIGGER SELF TEST");
						this.state = 2;
						break;
					} catch (WormException ex) {
						ex.printStackTrace();
						this.state = 0;
						break;
					}
				} else if (lastSetTime + EpsonSocketTseConnection2.MILLIS_BETWEEN_SET_TIME < System.currentTimeMillis()) {
					try {
						System.err.println("TIME");
						wormStore.tse_updateTime(System.currentTimeMillis() / 1000);
						lastSetTime = System.currentTimeMillis();
					} catch (WormException ex) {
						ex.printStackTrace();
						this.state = 0;
						break;
					}
				}
				// Back to taking commands; states 7 and 8 alternate until an error or stop.
				this.state = 7;
				break;

			}
		}
	}

	@Override
	public void sendCommand(final Object command) {
		// The sender holds the command's monitor while queuing it, then wait() releases it; it
		// returns after a notify on the command, such as from close(), or after 30000 ms, and an
		// interrupt is swallowed. The caller reads the outcome from the command, which is unset if
		// the worker has not reached it.
		synchronized (command) {
			synchronized (this.queue) {
				this.queue.add(command);
				this.queue.notifyAll();
			}
			try {
				command.wait(30000);
			} catch (InterruptedException ign) {
			}
		}
	}

}
