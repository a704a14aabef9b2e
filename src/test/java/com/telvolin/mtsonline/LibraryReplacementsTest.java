/*
 * Exercises the app's form posting and its resumable object-store download against local servers.
 * The first test stands up a JDK HttpServer on a free loopback port. That server Base64-decodes
 * each form value and answers with Base64-encoded JSON, so JsonPoster.postPairs is checked in both
 * directions. The second test gets a form's storage details from the class-wide stub through
 * ApiClient and fakes a two-thirds download, with its saved length, in DownloadManager.
 * OssTransferManager then finishes the download, and the test compares the bytes and the last
 * progress report.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvolin.mtsonline.database.DownloadManager;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.JsonPoster;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The outside libraries that do real work, through the app's own callers: the HTTP client (OkHttp)
 * under JsonPoster and the object storage client (the OSS SDK) under OssTransferManager (its upload
 * is in ServerCallsTest's run; the pinyin sort is ProctorTest's, the QR decoding ScanAndLinkTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryReplacementsTest {

	/**
	 * Serves both the session reply and the form file for the download test; it is started before
	 * and stopped after all tests.
	 */
	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Form values go out as Base64 of their UTF-8 bytes, with the app's own fields; the Base64 reply comes back as JSON. */
	@Test
	public void httpClientPostsEncodedFormAndDecodesReply() throws Exception {
		final Map<String, String> received = new HashMap<>();
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort() when the target address is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// Splits the body on "&" and each pair at its first "=" only, so "=" padding in Base64
			// stays in the value. The value is then URL-decoded and Base64-decoded into UTF-8
			// text, so the map holds what the caller passed.
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				received.put(kv[0], new String(Base64.getDecoder().decode(URLDecoder.decode(kv[1], "UTF-8")), StandardCharsets.UTF_8));
			}
			// The reply is Base64 of UTF-8 bytes and holds a non-ASCII name, so the assertion on
			// it shows the charset survives decoding.
			byte[] reply = Base64.getEncoder().encode("{\"success\":1,\"data\":{\"name\":\"李雷\"}}".getBytes(StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		http.start();
		try {
			// Only one pair is passed, so deviceID, lang and platform in the received map can only
			// have been added by postPairs itself.
			JSONObject json = JsonPoster.postPairs("127.0.0.1:" + http.getAddress().getPort() + "/api/session/x",
					new String[] {"candidateNumber", "张三 1001"});
			assertEquals("李雷", json.getJSONObject("data").getString("name"));
			assertEquals("张三 1001", received.get("candidateNumber"));
			assertEquals(AppConfig.getInstance().getUserAgent(), received.get("deviceID"));
			assertTrue(received.containsKey("lang") && received.containsKey("platform"));
		} finally {
			// stop(0) closes the server without waiting for open exchanges, and it runs even when
			// an assertion fails.
			http.stop(0);
		}
	}

	/** A form download cut off part way goes on from the saved length with a ranged GET. */
	@Test
	public void objectStoreDownloadResumes() throws Exception {
		Session session = Session.newInstance();
		session.setSessionCode("26100001");
		session.setServerURL(server.getBaseUrl());
		// The first form in the stub's confirm reply supplies the object key, the endpoint uri and
		// the encrypted bucket name used below.
		JSONObject source = new ApiClient().confirmTestNumber("26100001", true).getData()
				.getJSONArray("formlist").getJSONObject(0).getJSONObject("source");
		String key = source.getString("downloadPath");
		byte[] whole;
		// The whole file is read straight from the stub so there is an expected copy to compare
		// the resumed file against.
		try (InputStream in = new URL(server.getBaseUrl() + "/files/exam-forms/" + key).openStream()) {
			whole = in.readAllBytes();
		}
		// What an interrupted download left: two thirds of the file and its saved length.
		File file = new File(FileUtils.getDownloadDir(), FileUtils.getFileName(key));
		file.getParentFile().mkdirs();
		// Integer division rounds down; a 900-byte file, for example, gives cut = 600.
		int cut = whole.length * 2 / 3;
		Files.write(file.toPath(), Arrays.copyOf(whole, cut));
		// The saved length is keyed by the file's bare name, the same name FileUtils.getFileName
		// gave the partial file above.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).saveDownloadLength(file.getName(), cut);

		OssTransferManager oss = OssTransferManager.getInstance();
		// The bucket name is decrypted with the app secret before init; the same key goes to init
		// and to downloadFile.
		oss.init(source.getString("uri"), Base64Codec.decrypt(source.getString("bucketName"), AppConfig.getInstance().getSecret()), key);
		oss.setDeviceCredentials(AppConfig.getInstance().getUserAgent(), session.getSessionCode());
		// Either callback counts the latch down, so await returns on success and on failure alike.
		// One-element arrays let the anonymous listener hand values back to the test.
		final CountDownLatch done = new CountDownLatch(1);
		final Exception[] failure = new Exception[1];
		// Slot 0 holds bytes done and slot 1 holds the total; each callback overwrites both, so
		// only the last report remains.
		final long[] progress = new long[2];
		oss.downloadFile(false, file.getPath(), key, new UploadListener() {
			public void onProgress(String fileName, long totalUploaded, long totalToUpload) {
				progress[0] = totalUploaded;
				progress[1] = totalToUpload;
			}

			public void onFailure(String fileName, Exception ex) {
				failure[0] = ex;
				done.countDown();
			}

			public void onComplete(String fileName) {
				done.countDown();
			}
		});
		// await returns false if neither callback arrives within 20 s, which fails the test
		// instead of hanging it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNull(failure[0]);
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		// The progress bar's last step is the whole file of the whole file.
		assertArrayEquals(new long[] {whole.length, whole.length}, progress);
	}
}
