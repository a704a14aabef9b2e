package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileUtils;

import examserver.ExamServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The server's calls through the app's own ApiClient (and, for the answers, OssTransferManager):
 * a candidate joins, confirms, signs in, uploads and gets a score; an error reply; and the error
 * numbers ApiClient gives when the transport fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void pointBack() {
		AppConfig.getInstance().setUrl(server.getBaseUrl());
	}

	@Test
	public void candidateRun() throws Exception {
		ApiClient api = new ApiClient();
		Session session = Session.newInstance();
		ApiResult signin = api.signInTestCode("26100001");
		assertTrue(signin.getMessage(), signin.isSuccess());
		session.setSessionCode("26100001");
		session.setSessionId(signin.getData().getString("sessionID"));
		session.setServerURL(signin.getData().getString("serverURL"));

		JSONObject form = api.confirmTestNumber("26100001", true).getData().getJSONArray("formlist").getJSONObject(0);
		assertEquals("F001", form.getString("id"));
		assertEquals("exam-forms", Base64Codec.decrypt(form.getJSONObject("source").getString("bucketName"),
				AppConfig.getInstance().getSecret()));

		ApiResult login = api.login("26100001", "1001");
		String uuid = login.getData().getString("uuid");
		session.createCandidate().setUuid(uuid);
		session.getCandidate().setCandidateID(login.getData().getString("candidateID"));

		JSONObject joined = api.confirmCandidate("26100001", uuid, true, CustomApplication.getInstance()).getData();
		assertEquals("stub-paper-pass", Base64Codec.decrypt(joined.getJSONObject("form").getString("password"),
				AppConfig.getInstance().getSecret()));
		assertEquals(1, api.getStartTestStatus(uuid).getData().getInt("status"));
		assertTrue(api.candidateStarted(uuid).isSuccess());

		// The upload as WebActivity and UploadThread set it up.
		JSONObject post = api.getPostAnswerStatus(uuid, 1).getData();
		assertEquals(6, post.getInt("mode"));
		OssTransferManager oss = OssTransferManager.getInstance();
		oss.init(post.getString("uploadURI"), Base64Codec.decrypt(post.getString("bucketName"),
				AppConfig.getInstance().getSecret()), post.getString("uploadPath"));
		oss.setUuid(uuid);
		JSONObject responses = new JSONObject().put("formID", "F001").put("responses", new JSONArray()
				.put(new JSONObject().put("itemID", "i1").put("answer", new JSONArray().put(new JSONObject().put("no", 1).put("response", "B"))))
				.put(new JSONObject().put("itemID", "i2").put("answer", new JSONArray().put(new JSONObject().put("no", 1).put("response", "A")))));
		List<FormFile> files = new ArrayList<>();
		String[] sha1 = new String[3];
		String[] names = {"responses.json", "C1001.zip", "responses.zip"};
		File dir = Files.createTempDirectory("answers").toFile();
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, names[i]);
			Files.write(file.toPath(), i == 0 ? responses.toString().getBytes(StandardCharsets.UTF_8) : new byte[] {'P', 'K', (byte) i});
			FormFile formFile = new FormFile();
			formFile.setFileName(names[i]);
			formFile.setPath(file.getPath());
			formFile.setSize((int) file.length());
			sha1[i] = FileUtils.getFileSha1(file.getPath());
			files.add(formFile);
		}
		final CountDownLatch done = new CountDownLatch(1);
		final Exception[] failure = new Exception[1];
		oss.setFileUploads(files);
		oss.uploadFiles(new UploadListener() {
			public void onProgress(String fileName, long totalUploaded, long totalToUpload) {
			}

			public void onFailure(String fileName, Exception ex) {
				failure[0] = ex;
				done.countDown();
			}

			public void onComplete(String fileName) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(null, failure[0]);

		JSONObject status = api.getAnswerStatus(uuid, sha1[0], sha1[1], sha1[2]).getData();
		for (String part : new String[] {"jsonStatus", "zipStatus", "answerStatus"}) {
			assertEquals(part, 1, status.getJSONObject(part).getInt("verified"));
		}
		JSONObject score = api.getScore(uuid).getData();
		assertEquals(1, score.getInt("status"));
		assertEquals(25.0, score.getDouble("rawScore"), 0.001);

		JSONObject recorded = server.getState().getJSONArray("sessions").getJSONObject(0).getJSONArray("candidates").getJSONObject(0);
		assertTrue(recorded.getBoolean("joined"));
		assertTrue(recorded.getBoolean("uploaded"));
	}

	@Test
	public void wrongCandidateNumberIsTheServersError() throws Exception {
		Session.newInstance().setServerURL(server.getBaseUrl());
		ApiResult result = new ApiClient().login("26100001", "9999");
		assertFalse(result.isSuccess());
		assertFalse(result.isFailed());
		assertEquals(1002, result.getErrorNo());
		assertEquals("Wrong candidate number.", result.getMessage());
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
