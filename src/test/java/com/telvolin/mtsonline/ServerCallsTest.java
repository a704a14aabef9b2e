/*
 * Checks the error numbers and request contents of the app's ApiClient against small local servers
 * built on the JDK's HttpServer. versionFrom starts a server that answers every request once with
 * a chosen status and body, points AppConfig at it, and returns the error number that getVersion
 * reports. The no-server case points the client at a port that was just freed, so nothing is
 * listening on it. The second test captures the raw form body that confirmCandidate posts and
 * decodes its deviceInfo field. The stub exam server started for the class points the app's
 * settings at this machine, and each call below overrides that URL in AppConfig or in the Session.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.Base64Codec;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The error numbers the app's own ApiClient gives when the transport fails, and what it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	/**
	 * Started once before the class and stopped after it; the calls under test go to the tests'
	 * own HttpServer instances instead.
	 */
	private static ExamServer server;

	/** The app starts on URL type 2 (a URL of this machine's) once a stub server runs. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** 9002 for an answer outside 2xx, 9101 for a body that is not Base64 JSON, 9003 with no server. */
	@Test
	public void transportFailuresGiveTheirErrorNumbers() throws Exception {
		assertEquals(9002, versionFrom(500, "error"));
		assertEquals(9101, versionFrom(200, "{not base64}"));
		int port;
		// Binding port 0 lets the system pick a free port, and closing the socket when the block
		// ends leaves that port with no listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AppConfig.getInstance().setUrl("http://127.0.0.1:" + port);
		ApiResult result = new ApiClient().getVersion();
		assertEquals(9003, result.getErrorNo());
		assertFalse(result.isSuccess());
	}

	/** confirmCandidate's device info reports the OS version as osVersion. */
	@Test
	public void confirmCandidateSendsTheOsVersion() throws Exception {
		// A one-element array lets the handler lambda, which runs on the server's thread, hand the
		// body back; it is read only after the server has stopped.
		final String[] body = new String[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			body[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A length of -1 sends status 500 with no body, because only the request matters here.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		http.start();
		try {
			Session.newInstance().setServerURL("http://127.0.0.1:" + http.getAddress().getPort());
			new ApiClient().confirmCandidate("26100001", "U1", true, (CustomApplication) RuntimeEnvironment.getApplication());
		} finally {
			http.stop(0);
		}
		// Keeps only the value of the deviceInfo form field, up to the next &; that value is then
		// URL-decoded, Base64-decoded and parsed as JSON.
		String info = body[0].replaceAll(".*deviceInfo=([^&]*).*", "$1");
		info = new String(Base64Codec.decode(URLDecoder.decode(info, "UTF-8")), StandardCharsets.UTF_8);
		assertEquals(AppConfig.getInstance().getOsVersion(), new JSONObject(info).optString("osVersion"));
	}

	/**
	 * Each call starts and stops its own server, so the URL set in AppConfig points at a server
	 * that gives exactly this code and body.
	 */
	private static int versionFrom(final int code, final String body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length must equal the number of bytes written below, or the response is
			// cut short or left open.
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		try {
			AppConfig.getInstance().setUrl("http://127.0.0.1:" + http.getAddress().getPort());
			return new ApiClient().getVersion().getErrorNo();
		} finally {
			http.stop(0);
		}
	}
}
