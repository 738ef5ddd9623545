/*
 * Runs TsesatServlet against a SocketTseDevice listening on a free local port, with mocked
 * requests and responses. Each test gets a new device and an initialised servlet; afterwards the
 * servlet is destroyed before the device is closed. catalina.base points at dir/base, but the
 * servlet's saved configuration and backups show up beside it under dir/config and dir/backup. The
 * tests cover status and configuration across a servlet restart, signing with incremental backups,
 * and error answers.
 */
package de.mibetix.tsesat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.tse.impl.TestSupport;
import stub.tse.SocketTseDevice;

/**
 * Drives the servlet through service(), as Tomcat calls it, against the device stand-in.
 */
class TsesatServletTest {

	@TempDir
	File dir;

	private SocketTseDevice device;

	private TsesatServlet servlet;

	/**
	 * Holds the response of the latest call so that a test can verify what was sent on it, such as
	 * sendError.
	 */
	private HttpServletResponse response;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the device pick a free port; getPort reports it to configure.
		device = new SocketTseDevice(0);
		File base = new File(dir, "base");
		base.mkdir();
		// Set before init so that this servlet instance works under the temporary directory.
		System.setProperty("catalina.base", base.getPath());
		servlet = new TsesatServlet();
		servlet.init();
	}

	@AfterEach
	void stop() throws Exception {
		servlet.destroy();
		device.close();
	}

	/**
	 * params are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Parameter names not in the map give null, as with a real request.
	 */
	private String call(String method, String command, String... params) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		response = mock(HttpServletResponse.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getRequestURI()).thenReturn("/tsesat/tse/" + command);
		when(request.getParameter(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out, true));
		servlet.service(request, response);
		return out.toString();
	}

	private JsonObject json(String method, String command, String... params) throws Exception {
		return JsonParser.parseString(call(method, command, params)).getAsJsonObject();
	}

	/**
	 * The mount point here is host:port of the device. The answer is the status JSON, which tests
	 * read for configured.
	 */
	private JsonObject configure(String mountPoint) throws Exception {
		return json("POST", "configure", "json", "{\"type\":\"epson\",\"mountPoint\":\"" + mountPoint + "\",\"clientId\":\"TG1P1\"}");
	}

	/**
	 * Walks dir/backup recursively and sorts by path, so backups with the same prefix come out in
	 * order of their zero-padded number, for example _0000000000000002.tar before
	 * _0000000000000003.tar. Files.walk throws when dir/backup does not exist.
	 */
	private List<File> tars() throws Exception {
		return Files.walk(new File(dir, "backup").toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".tar"))
				.sorted().collect(Collectors.toList());
	}

	@Test
	void configuredDeviceReportsStatusAndSurvivesARestart() throws Exception {
		assertEquals(false, json("GET", "status").get("configured").getAsBoolean());
		JsonObject status = configure("127.0.0.1:" + device.getPort());
		assertTrue(status.get("configured").getAsBoolean());
		assertTrue(status.get("connected").getAsBoolean());
		assertEquals("TG1P1", status.get("clientId").getAsString());
		// serialNumber appears in the status only after the device details have been read, which
		// happens after configure has answered.
		assertTrue(TestSupport.await(() -> get("status").contains("serialNumber")));
		assertTrue(new File(dir, "config/tse.properties").isFile());

		// A new servlet on the same catalina.base has to restore the configuration from
		// tse.properties and reconnect without another configure call.
		servlet.destroy();
		servlet = new TsesatServlet();
		servlet.init();
		assertTrue(TestSupport.await(() -> get("status").contains("serialNumber")));
		status = json("GET", "status");
		assertEquals("ecdsa-plain-SHA384", status.get("signatureAlgorithm").getAsString());
		assertEquals("127.0.0.1:" + device.getPort(), status.get("mountPoint").getAsString());
	}

	/**
	 * Wraps checked exceptions so that the call fits the BooleanSupplier that await expects.
	 */
	private String get(String command) {
		try {
			return call("GET", command);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void transactAndIncrementalBackups() throws Exception {
		configure("127.0.0.1:" + device.getPort());
		JsonObject result = json("POST", "transact", "clientId", "TG1P1", "type", "Kassenbeleg", "data", "Beleg 1");
		assertEquals(0, result.get("code").getAsInt());
		// The transaction number comes back as a string, and posId echoes the clientId.
		assertEquals("1", result.get("tseTransaction").getAsString());
		assertEquals("TG1P1", result.get("posId").getAsString());
		for (String field : new String[] { "tseStart", "tseStop", "tseSignature", "tseSerial", "tsePublicKey", "tseHashAlg", "tseTimeFormat" }) {
			assertTrue(result.has(field), field);
		}

		// The directory parameter is not used as the target: the test expects "elsewhere" to stay
		// absent and the tars to appear under dir/backup.
		String backupDir = new File(dir, "elsewhere").getPath();
		assertEquals(0, json("POST", "backup", "clientId", "TG1P1", "directory", backupDir).get("code").getAsInt());
		json("POST", "transact", "clientId", "TG1P1", "type", "Kassenbeleg", "data", "Beleg 2");
		assertEquals(0, json("POST", "backup", "clientId", "TG1P1", "directory", backupDir).get("code").getAsInt());

		assertFalse(new File(dir, "elsewhere").exists());
		List<File> tars = tars();
		assertEquals(2, tars.size());
		// Names are clientId, a digits-and-dashes part and a 16-digit zero-padded number; the
		// second backup's number is one higher than the first's.
		assertTrue(tars.get(0).getName().matches("TG1P1_[-0-9]+_0000000000000002\\.tar"), tars.get(0).getName());
		assertTrue(tars.get(1).getName().endsWith("_0000000000000003.tar"), tars.get(1).getName());
		// Each tar sits in a subdirectory of a four-digit, dash, two-digit directory, two levels
		// above the file.
		assertTrue(tars.get(0).getParentFile().getParentFile().getName().matches("\\d{4}-\\d{2}"));
		// The second backup is incremental: two entries, the first belonging to transaction 2.
		List<String> second = TestSupport.tarEntries(tars.get(1));
		assertEquals(2, second.size());
		assertTrue(second.get(0).contains("_Log-Tra_No-2_"));
	}

	@Test
	void errorAnswers() throws Exception {
		// An unknown command is answered with sendError 400 rather than JSON.
		call("GET", "other");
		verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
		// Transact before any configure answers code -3.
		assertEquals(-3, json("POST", "transact", "clientId", "TG1P1", "type", "x", "data", "y").get("code").getAsInt());
		// A port that is not a number leaves the servlet unconfigured.
		assertEquals(false, configure("127.0.0.1:port").get("configured").getAsBoolean());
		// Once the device is closed, configure can no longer reach it, and transact again answers
		// -3.
		device.close();
		configure("127.0.0.1:" + device.getPort());
		assertEquals(-3, json("POST", "transact", "clientId", "TG1P1", "type", "x", "data", "y").get("code").getAsInt());
	}
}
