package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetRegisteredClientListFunction;
import de.mibetix.tse.TseGetRegisteredClientListResponse;
import de.mibetix.tse.TseGetStorageInfoFunction;
import de.mibetix.tse.TseGetStorageInfoResponse;
import de.mibetix.tse.TseInformation;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseTransactionResult;
import stub.tse.SocketTseDevice;

class EpsonSocketTseConnection2Test {

	@TempDir
	File dir;

	private SocketTseDevice device;

	private EpsonSocketTseConnection2 tse;

	@BeforeEach
	void start() throws Exception {
		device = new SocketTseDevice(0);
		// "TG1P1" is the client id this connection works for; the client list check expects
		// exactly this id.
		tse = new EpsonSocketTseConnection2("127.0.0.1", device.getPort(), "TG1P1");
	}

	@AfterEach
	void stop() throws Exception {
		tse.close();
		device.close();
	}

	/**
	 * The challenge answer is the Base64 of a SHA-256 digest over the challenge bytes followed by
	 * a fixed key string, both encoded with the platform default charset.
	 */
	private String answer(String challenge) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(challenge.getBytes());
		md.update("EPSONKEY".getBytes());
		return Base64.getEncoder().encodeToString(md.digest());
	}

	@Test
	void workerSetsUpRegistersTestsSetsTimeAndCachesTheInfo() throws Exception {
		tse.connect();
		// A signed result is awaited first, so the device is queried only after the worker has
		// carried a transaction through.
		assertNotNull(TestSupport.sign(tse, "first"));

		TseInformation info = ((TseGetStorageInfoResponse) tse.send(new TseGetStorageInfoFunction())).getOutput().getTseInformation();
		assertEquals("INITIALIZED", info.getTseInitializationState());
		assertEquals("true", info.getHasPassedSelfTest());
		assertEquals("true", info.getHasValidTime());
		// The connection's cached serial number, public key and algorithm must match what a fresh
		// storage info read returns.
		assertEquals(info.getSerialNumber(), tse.getSerialNumber());
		assertEquals(info.getTsePublicKey(), tse.getPublicKey());
		assertEquals(info.getSignatureAlgorithm(), tse.getSignatureAlgorithm());
		assertTrue(tse.getCertificateExpirationDate().after(new Date()));
		assertEquals(((TseGetRegisteredClientListResponse) tse.send(new TseGetRegisteredClientListFunction())).getOutput()
				.getRegisteredClientIdList(), Arrays.asList("TG1P1"));
	}

	@Test
	void transactionIsSignedAndBackupsFollowEachOther() throws Exception {
		tse.connect();
		TseTransactionResult first = TestSupport.sign(tse, "Beleg 1");
		assertEquals(Long.valueOf(1), first.getTransactionNo());
		// Transaction 1 carries signature count 2, so here the count runs one ahead of the
		// transaction number.
		assertEquals(2, first.getSignatureCount());
		assertTrue(first.getSignature().length() > 0);
		// Standard and URL-safe Base64 decode to the same bytes, so the serial number matches even
		// though its text form differs.
		assertArrayEquals(Base64.getDecoder().decode(tse.getSerialNumber()), Base64.getUrlDecoder().decode(first.getSerialNo()));
		assertTrue(!first.getStartTs().after(first.getEndTs()));

		File tar1 = new File(dir, "1.tar");
		TseCmdBackupTarResponse response = TestSupport.backup(tse, tar1, null);
		// Starting from null, the first backup ends at state longToBytes(2L), the signature count
		// of the first transaction, and that state is passed on below.
		assertArrayEquals(EpsonSocketTseConnection2.longToBytes(2L), response.getLastState());
		assertEquals(2, TestSupport.tarEntries(tar1).size());

		TestSupport.sign(tse, "Beleg 2");
		File tar2 = new File(dir, "2.tar");
		response = TestSupport.backup(tse, tar2, response.getLastState());
		// After one more transaction the state moves to 3, and the second tar begins with
		// transaction 2's log, so the second backup starts where the first one stopped.
		assertArrayEquals(EpsonSocketTseConnection2.longToBytes(3L), response.getLastState());
		assertEquals(2, TestSupport.tarEntries(tar2).size());
		assertTrue(TestSupport.tarEntries(tar2).get(0).contains("_Log-Tra_No-2_Start_"));

		// Reconnecting keeps the device's numbering: the next sale becomes transaction 3.
		tse.close();
		tse.connect();
		assertEquals(Long.valueOf(3), TestSupport.sign(tse, "Beleg 3").getTransactionNo());
	}

	@Test
	void unreachableDeviceHandsBackNullAtOnce() throws Exception {
		// The device is closed before connect, so nothing answers; sign and backup must both hand
		// back null, and together in under 20 seconds.
		device.close();
		tse.connect();
		long start = System.currentTimeMillis();
		assertNull(TestSupport.sign(tse, "lost"));
		assertNull(TestSupport.backup(tse, new File(dir, "lost.tar"), null));
		assertTrue(System.currentTimeMillis() - start < 20000);
	}

	@Test
	void sessionCallsReturnTheDeviceAnswers() throws Exception {
		tse.connect();
		TestSupport.sign(tse, "setup done");
		// The valid PIN comes from the tse.pin system property; "99999" below is the wrong one.
		String pin = System.getProperty("tse.pin");

		String challenge = tse.getChallenge(new TseGetChallengeInput("Administrator")).getOutput().getChallenge();
		// A fresh challenge is fetched before every attempt; a matching hash with a wrong PIN
		// still fails.
		assertEquals("ERROR_AUTHENTICATION_FAILED",
				tse.authenticateUserForAdmin(new TseAuthenticateUserForAdminInput("Administrator", "99999", answer(challenge))).getResult());
		challenge = tse.getChallenge(new TseGetChallengeInput("Administrator")).getOutput().getChallenge();
		assertEquals("EXECUTION_OK",
				tse.authenticateUserForAdmin(new TseAuthenticateUserForAdminInput("Administrator", pin, answer(challenge))).getResult());
		assertEquals("EXECUTION_OK", tse.logOutUserForAdmin(new TseLogOutForAdminInput("Administrator")).getResult());
		// A second logout for the same user reports ERROR_USER_NOT_AUTHENTICATED instead of
		// succeeding again.
		assertEquals("ERROR_USER_NOT_AUTHENTICATED", tse.logOutUserForAdmin(new TseLogOutForAdminInput("Administrator")).getResult());

		challenge = tse.getChallenge(new TseGetChallengeInput("TG1P1")).getOutput().getChallenge();
		// The hash is built over "other" rather than the challenge, so it fails even with the
		// right PIN.
		assertEquals("ERROR_AUTHENTICATION_FAILED",
				tse.authenticateUserForTimeAdmin(new TseAuthenticateUserForTimeAdminInput("TG1P1", pin, answer("other"))).getResult());
		challenge = tse.getChallenge(new TseGetChallengeInput("TG1P1")).getOutput().getChallenge();
		assertEquals("EXECUTION_OK",
				tse.authenticateUserForTimeAdmin(new TseAuthenticateUserForTimeAdminInput("TG1P1", pin, answer(challenge))).getResult());
		assertEquals("EXECUTION_OK", tse.logOutUserForTimeAdmin(new TseLogOutForTimeAdminInput("TG1P1")).getResult());
		challenge = tse.getChallenge(new TseGetChallengeInput("TG9P9")).getOutput().getChallenge();
		// "TG9P9" was never registered, so a valid challenge answer and PIN still give
		// ERROR_CLIENT_NOT_REGISTERED.
		assertEquals("ERROR_CLIENT_NOT_REGISTERED",
				tse.authenticateUserForTimeAdmin(new TseAuthenticateUserForTimeAdminInput("TG9P9", pin, answer(challenge))).getResult());

		challenge = tse.getChallenge(new TseGetChallengeInput("Administrator")).getOutput().getChallenge();
		// Host authentication takes only the user id and the challenge hash, without a PIN.
		assertEquals("EXECUTION_OK", tse.authenticateHost(new TseAuthenticateHostInput("Administrator", answer(challenge))).getResult());
		assertEquals("EXECUTION_OK", tse.deauthenticateHost(new TseDeauthenticateHostInput("Administrator")).getResult());
	}
}
