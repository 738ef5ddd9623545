package stub.tse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the networked TSE device, which these machines lack: a small TCP server on loopback
 * that speaks the device's framing (access on/off commands, request frames, reply frames with the
 * client's 0x06 after each) and answers the JSON commands of EpsonSocketTseConnection2 from state
 * kept in memory. It checks setup, registration, PINs and challenge answers, signs for real with
 * an EC key made at start and exports the signed log as TAR. Not a certified TSE.
 *
 * Start: java stub.tse.SocketTseDevice PORT
 */
public class SocketTseDevice implements Closeable {

	/** The key the client appends to a challenge before hashing it. */
	static final String CHALLENGE_KEY = "EPSONKEY";

	/** Largest payload of one reply frame; a longer reply goes out in several frames. */
	static final int FRAME = 4096;

	/** Export bytes handed out by one GetExportData reply. */
	static final int EXPORT_CHUNK = 6000;

	static final String OK = "EXECUTION_OK";

	private final ServerSocket server;

	private final SignedLog log = new SignedLog();

	private final SecureRandom random = new SecureRandom();

	private boolean initialized = false;
	private String adminPin;
	private String timeAdminPin;
	private boolean selfTestPassed = false;
	private Long timeOffset = null;
	private final Set<String> clients = new LinkedHashSet<>();
	private final Map<String, String> challenges = new HashMap<>();
	private final Set<String> admins = new LinkedHashSet<>();
	private final Set<String> timeAdmins = new LinkedHashSet<>();
	private final Set<String> hosts = new LinkedHashSet<>();
	private final Map<Long, String> openTransactions = new HashMap<>();
	private final Map<String, Long> lastTransactions = new HashMap<>();
	private byte[] export;
	private int exportPos;

	public SocketTseDevice(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "tse-device-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		SocketTseDevice device = new SocketTseDevice(Integer.parseInt(args[0]));
		System.err.println("TSE device stand-in listening on 127.0.0.1:" + device.getPort());
		Thread.currentThread().join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0x10) {
					// access on (fifth byte 0x03) or off (0x01): 12 bytes in all
					in.readFully(new byte[11]);
					out.write(new byte[] { 0x37, 0x5c, 0x30, 0x00 });
					out.flush();
				} else if (b == 0x1c) {
					byte[] head = new byte[4];
					in.readFully(head);
					int len = (head[2] & 0xff) | (head[3] & 0xff) << 8;
					byte[] body = new byte[len];
					in.readFully(body);
					String json = new String(body, 4, len - 4, StandardCharsets.UTF_8);
					reply(in, out, handle(JsonParser.parseString(json).getAsJsonObject()));
				}
				// 0x06 acknowledges a reply frame; other bytes are ignored
			}
		} catch (IOException e) {
			// connection ended
		}
	}

	/**
	 * Sends the reply in frames of at most FRAME bytes, each after the client's 0x06 for the one
	 * before; the 0x06 for the last frame is read by serve().
	 */
	private void reply(InputStream in, OutputStream out, JsonObject response) throws IOException {
		byte[] payload = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
		for (int pos = 0; pos < payload.length; pos += FRAME) {
			if (pos > 0) {
				int ack;
				while ((ack = in.read()) != 0x06) {
					if (ack == -1) {
						throw new IOException("closed");
					}
				}
			}
			int len = Math.min(FRAME, payload.length - pos);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write('S');
			frame.write('\'');
			frame.write(0);
			frame.write(0);
			frame.write(len & 0xff);
			frame.write(len >> 8 & 0xff);
			frame.write(payload, pos, len);
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	private static String text(JsonObject input, String name) {
		JsonElement e = input.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Long number(JsonObject input, String name) {
		JsonElement e = input.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsLong();
	}

	private long now() {
		return System.currentTimeMillis() / 1000L + (timeOffset == null ? 0 : timeOffset);
	}

	/** The device's time format: whole seconds in UTC. */
	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String isoTime(long seconds) {
		return utcFormat().format(new Date(seconds * 1000L));
	}

	private static JsonArray array(Iterable<String> values) {
		JsonArray a = new JsonArray();
		for (String v : values) {
			a.add(v);
		}
		return a;
	}

	/** True when hash is Base64(SHA-256(challenge + key)) for the challenge last handed to userId. */
	private boolean answersChallenge(String userId, String hash) throws Exception {
		String challenge = challenges.remove(userId);
		if (challenge == null || hash == null) {
			return false;
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(challenge.getBytes(StandardCharsets.UTF_8));
		md.update(CHALLENGE_KEY.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(md.digest()).equals(hash);
	}

	synchronized JsonObject handle(JsonObject request) {
		String function = text(request, "function");
		JsonObject input = request.has("input") ? request.getAsJsonObject("input") : new JsonObject();
		JsonObject output = new JsonObject();
		String result;
		try {
			result = execute(function, input, output);
		} catch (Exception e) {
			result = "ERROR_INVALID_PARAMETER";
		}
		JsonObject response = new JsonObject();
		response.addProperty("result", result);
		response.addProperty("function", function);
		response.add("output", output);
		return response;
	}

	private String execute(String function, JsonObject input, JsonObject output) throws Exception {
		switch (function) {
		case "GetStorageInfo": {
			JsonObject info = new JsonObject();
			info.addProperty("hasPassedSelfTest", String.valueOf(selfTestPassed));
			info.addProperty("hasValidTime", String.valueOf(timeOffset != null));
			// Recomputed from the current time on every call, always five years ahead. A real
			// device reports the fixed end date of its certificate.
			info.addProperty("certificateExpirationDate", isoTime(System.currentTimeMillis() / 1000L + 5L * 365 * 86400));
			info.addProperty("remainingSignatures", log.remainingSignatures());
			info.addProperty("tseCapacity", SignedLog.CAPACITY);
			// A fixed value here. On a real device this counts down until the next self test is
			// due.
			info.addProperty("timeUntilNextSelfTest", 43200);
			info.addProperty("serialNumber", Base64.getEncoder().encodeToString(log.serialNumber()));
			info.addProperty("signatureAlgorithm", SignedLog.ALGORITHM);
			info.addProperty("tsePublicKey", Base64.getEncoder().encodeToString(log.publicKey()));
			info.addProperty("tseInitializationState", initialized ? "INITIALIZED" : "UNINITIALIZED");
			output.add("tseInformation", info);
			return OK;
		}
		case "RunTSESelfTest":
			// Only sets the flag, so the self test always passes here. A real device actually runs
			// the test and can report a failure.
			selfTestPassed = true;
			return OK;
		case "Setup":
			if (initialized) {
				return "ERROR_TSE_ALREADY_INITIALIZED";
			}
			adminPin = text(input, "adminPin");
			timeAdminPin = text(input, "timeAdminPin");
			initialized = true;
			return OK;
		case "FactoryReset":
			initialized = false;
			selfTestPassed = false;
			timeOffset = null;
			clients.clear();
			challenges.clear();
			admins.clear();
			timeAdmins.clear();
			hosts.clear();
			openTransactions.clear();
			lastTransactions.clear();
			export = null;
			log.reset();
			return OK;
		case "GetChallenge": {
			byte[] challenge = new byte[24];
			random.nextBytes(challenge);
			String c = Base64.getEncoder().encodeToString(challenge);
			challenges.put(text(input, "userId"), c);
			output.addProperty("challenge", c);
			return OK;
		}
		case "AuthenticateUserForAdmin": {
			String userId = text(input, "userId");
			if (!initialized) {
				return "ERROR_TSE_UNINITIALIZED";
			}
			if (!answersChallenge(userId, text(input, "hash")) || !adminPin.equals(text(input, "pin"))) {
				return "ERROR_AUTHENTICATION_FAILED";
			}
			admins.add(userId);
			return OK;
		}
		case "AuthenticateUserForTimeAdmin": {
			String userId = text(input, "userId");
			if (!initialized) {
				return "ERROR_TSE_UNINITIALIZED";
			}
			if (!clients.contains(userId)) {
				return "ERROR_CLIENT_NOT_REGISTERED";
			}
			if (!answersChallenge(userId, text(input, "hash")) || !timeAdminPin.equals(text(input, "pin"))) {
				return "ERROR_AUTHENTICATION_FAILED";
			}
			timeAdmins.add(userId);
			return OK;
		}
		case "AuthenticateHost": {
			String userId = text(input, "userId");
			if (!answersChallenge(userId, text(input, "hash"))) {
				return "ERROR_AUTHENTICATION_FAILED";
			}
			hosts.add(userId);
			return OK;
		}
		case "LogOutForAdmin":
			return admins.remove(text(input, "userId")) ? OK : "ERROR_USER_NOT_AUTHENTICATED";
		case "LogOutForTimeAdmin":
			return timeAdmins.remove(text(input, "userId")) ? OK : "ERROR_USER_NOT_AUTHENTICATED";
		case "DeauthenticateHost":
			return hosts.remove(text(input, "userId")) ? OK : "ERROR_USER_NOT_AUTHENTICATED";
		case "GetAuthenticatedUserList":
			output.add("authenticatedUserList", array("TimeAdmin".equals(text(input, "userRole")) ? timeAdmins : admins));
			return OK;
		case "RegisterClient":
			if (admins.isEmpty()) {
				return "ERROR_USER_NOT_AUTHENTICATED";
			}
			clients.add(text(input, "clientId"));
			return OK;
		case "GetRegisteredClientList":
			output.add("registeredClientIdList", array(clients));
			return OK;
		case "UpdateTime": {
			if (!timeAdmins.contains(text(input, "userId"))) {
				return "ERROR_USER_NOT_AUTHENTICATED";
			}
			timeOffset = utcFormat().parse(text(input, "newDateTime")).getTime() / 1000L - System.currentTimeMillis() / 1000L;
			return OK;
		}
		case "StartTransaction": {
			String clientId = text(input, "clientId");
			if (!clients.contains(clientId)) {
				return "ERROR_CLIENT_NOT_REGISTERED";
			}
			if (!timeAdmins.contains(clientId)) {
				return "ERROR_USER_NOT_AUTHENTICATED";
			}
			long no = log.nextTransactionNumber();
			SignedLog.Entry entry = log.sign(clientId, no, "Start", now(), text(input, "processType"),
					Base64.getDecoder().decode(text(input, "processData")));
			openTransactions.put(no, clientId);
			output.addProperty("transactionNumber", no);
			output.addProperty("logTime", isoTime(entry.logTime));
			output.addProperty("serialNo", Base64.getEncoder().encodeToString(log.serialNumber()));
			output.addProperty("signatureCtr", entry.signatureCounter);
			output.addProperty("signature", Base64.getEncoder().encodeToString(entry.signature));
			return OK;
		}
		case "FinishTransaction": {
			String clientId = text(input, "clientId");
			Long no = number(input, "transactionNumber");
			if (no == null || !clientId.equals(openTransactions.get(no))) {
				return "ERROR_TRANSACTION_NOT_STARTED";
			}
			SignedLog.Entry entry = log.sign(clientId, no, "Finish", now(), text(input, "processType"),
					Base64.getDecoder().decode(text(input, "processData")));
			openTransactions.remove(no);
			lastTransactions.put(clientId, no);
			output.addProperty("logTime", isoTime(entry.logTime));
			output.addProperty("signatureCounter", entry.signatureCounter);
			output.addProperty("signature", Base64.getEncoder().encodeToString(entry.signature));
			return OK;
		}
		case "GetLastTransactionResponse": {
			Long no = lastTransactions.get(text(input, "clientId"));
			if (no == null) {
				return "ERROR_NO_TRANSACTION";
			}
			output.addProperty("transactionNumber", no);
			return OK;
		}
		case "ExportFilteredByTransactionNumberInterval": {
			if (admins.isEmpty()) {
				return "ERROR_USER_NOT_AUTHENTICATED";
			}
			String clientId = text(input, "clientId");
			long from = number(input, "startTransactionNumber");
			long to = number(input, "endTransactionNumber");
			List<SignedLog.Entry> selected = log.select(e -> e.clientId.equals(clientId)
					&& e.transactionNumber >= from && e.transactionNumber <= to);
			export = SignedLog.tar(selected);
			exportPos = 0;
			return OK;
		}
		case "GetExportData": {
			if (export == null) {
				return "ERROR_NO_EXPORT";
			}
			int len = Math.min(EXPORT_CHUNK, export.length - exportPos);
			output.addProperty("exportData", Base64.getEncoder().encodeToString(Arrays.copyOfRange(export, exportPos, exportPos + len)));
			exportPos += len;
			if (exportPos < export.length) {
				output.addProperty("exportStatus", "EXPORT_INCOMPLETE");
			} else {
				output.addProperty("exportStatus", "EXPORT_COMPLETE");
				export = null;
			}
			return OK;
		}
		case "FinalizeExport":
			export = null;
			return OK;
		default:
			return "ERROR_UNKNOWN_FUNCTION";
		}
	}
}
