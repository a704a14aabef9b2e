package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;

import examserver.ExamServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * The error numbers the app's own ApiClient gives when the transport fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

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
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AppConfig.getInstance().setUrl("http://127.0.0.1:" + port);
		ApiResult result = new ApiClient().getVersion();
		assertEquals(9003, result.getErrorNo());
		assertFalse(result.isSuccess());
	}

	private static int versionFrom(final int code, final String body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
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
