/*
 * Stands in for the exam API server (and its object store) that the app talks to. Serves the
 * calls of network/ApiClient and the storage client from one data file (data.json beside this
 * file), keeping the state the calls change in memory.
 */
package examserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes: POST /api/client/version and /api/session/&lt;call&gt; (form values Base64, reply Base64 of
 * the JSON envelope); PUT and GET /&lt;bucket&gt;/&lt;key&gt; for the three buckets of data.json's "oss" (the
 * storage client addresses the endpoint path-style; signed, ranged GET answers 206); GET
 * /files/&lt;bucket&gt;/&lt;key&gt; (plain download, protocol 1 and photo URLs; also a session's live page
 * and logo, at /files/&lt;their path&gt;); GET /demo/form.zip and /demo/skin.zip (the demo test's form and
 * skin).
 */
public class ExamServer {

	/** A reply with success 0. */
	static class ApiError extends Exception {
		final int errorNo;

		ApiError(int errorNo, String message) {
			super(message);
			this.errorNo = errorNo;
		}
	}

	static class Sess {
		JSONObject d;
		String testNumber;
		/** Unix seconds; 0 = not started (start type 2 waits for startSession). */
		long startAt;
		List<Cand> cands = new ArrayList<>();
		List<JSONObject> incidents = new ArrayList<>();
		String skinKey, skinSha1;
	}

	static class Cand {
		JSONObject d;
		Sess s;
		String uuid;
		boolean joined, finished, uploaded, photoTaken;
		long startedAt;
		String photoObject = "";
		double score = -1;
	}

	private final File dataFile;
	private final JSONObject data;
	private final JSONObject oss;
	private int port;
	private HttpServer server;
	private ExecutorService executor;
	private final List<Sess> sessions = new ArrayList<>();
	private final Map<String, Cand> byUuid = new HashMap<>();
	private final Map<String, Sess> adminTokens = new HashMap<>();
	/** bucket + "/" + key -> bytes. */
	private final Map<String, byte[]> store = new LinkedHashMap<>();
	private final Map<String, String> formSha1 = new HashMap<>();
	private int nextIncidentId = 1;

	public ExamServer(int port, File dataFile) throws Exception {
		this.port = port;
		this.dataFile = dataFile.getAbsoluteFile();
		this.data = new JSONObject(new String(Files.readAllBytes(this.dataFile.toPath()), StandardCharsets.UTF_8));
		this.oss = data.getJSONObject("oss");
		long now = now();
		JSONArray list = data.getJSONArray("sessions");
		for (int i = 0; i < list.length(); i++) {
			Sess s = new Sess();
			s.d = list.getJSONObject(i);
			s.testNumber = s.d.getString("testNumber");
			s.startAt = s.d.getInt("startType") == 1 ? now + s.d.optLong("startOffset") : 0;
			JSONArray cands = s.d.getJSONArray("candidates");
			for (int j = 0; j < cands.length(); j++) {
				Cand c = new Cand();
				c.d = cands.getJSONObject(j);
				c.s = s;
				s.cands.add(c);
			}
			sessions.add(s);
		}
		File dir = this.dataFile.getParentFile();
		JSONObject papers = data.getJSONObject("papers");
		for (String id : papers.keySet()) {
			JSONObject p = papers.getJSONObject(id);
			byte[] zip = zip(new File(dir, p.getString("dir")), p.getString("password"), false);
			store.put(oss.getString("formBucket") + "/forms/" + id + ".zip", zip);
			formSha1.put(id, sha1(zip));
			// The demo test's form (assets test/confirmTestNumber.txt): the paper zipped without a password.
			store.putIfAbsent("demo/form.zip", zip(new File(dir, p.getString("dir")), null, true));
		}
		File root = dir.getParentFile().getParentFile();
		byte[] skin = zip(new File(root, data.optString("skinDir", "src/main/assets/phone/skin_zh")), null, false);
		String skinSha1 = sha1(skin);
		store.put("demo/skin.zip", skin);
		for (Sess s : sessions) {
			s.skinKey = "skins/skin-" + s.testNumber + ".zip";
			s.skinSha1 = skinSha1;
			store.put(oss.getString("formBucket") + "/" + s.skinKey, skin);
			// The live page and the logo's files (paths from the project root), served at /files/<path>.
			List<String> files = new ArrayList<>();
			if (s.d.has("liveURL")) {
				files.add(s.d.getString("liveURL"));
			}
			JSONObject logo = s.d.optJSONObject("logo");
			for (String k : logo == null ? new ArrayList<String>() : logo.keySet()) {
				files.add(logo.getString(k));
			}
			for (String f : files) {
				store.put(f, Files.readAllBytes(new File(root, f).toPath()));
			}
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	public int getPort() {
		return port;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** Serves bytes at /files/&lt;name&gt;, e.g. a new app version for the update screen. */
	public synchronized void putFile(String name, byte[] bytes) {
		store.put(name, bytes);
	}

	/**
	 * A snapshot of what the calls recorded: per session its start and candidates (joined,
	 * started, finished, uploaded, photoTaken, score) and incidents, and the stored object names.
	 */
	public synchronized JSONObject getState() throws Exception {
		JSONObject out = new JSONObject();
		JSONArray list = new JSONArray();
		for (Sess s : sessions) {
			JSONObject js = new JSONObject();
			js.put("testNumber", s.testNumber);
			js.put("started", isStarted(s));
			JSONArray cands = new JSONArray();
			for (Cand c : s.cands) {
				JSONObject jc = new JSONObject();
				jc.put("candidateNumber", c.d.getString("candidateNumber"));
				jc.put("uuid", c.uuid == null ? "" : c.uuid);
				jc.put("joined", c.joined);
				jc.put("started", c.startedAt > 0);
				jc.put("finished", c.finished);
				jc.put("uploaded", c.uploaded);
				jc.put("photoTaken", c.photoTaken);
				jc.put("score", c.score);
				cands.put(jc);
			}
			js.put("candidates", cands);
			js.put("incidents", new JSONArray(s.incidents));
			list.put(js);
		}
		out.put("sessions", list);
		out.put("objects", new JSONArray(store.keySet()));
		return out;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("examserver.port", 18080);
		File file = new File(args.length > 1 ? args[1] : "stubs/examserver/data.json");
		ExamServer s = new ExamServer(port, file);
		s.start();
		System.out.println(s.getBaseUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			ex.getResponseHeaders().set("Date",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
			String path = ex.getRequestURI().getPath();
			if (isBucketPath(path)) {
				handleStore(ex, path.substring(1), true);
			} else if (path.startsWith("/files/")) {
				handleStore(ex, path.substring(7), false);
			} else if (path.equals("/demo/form.zip") || path.equals("/demo/skin.zip")) {
				handleStore(ex, path.substring(1), false);
			} else if (path.equals("/api/client/version") || path.startsWith("/api/session/")) {
				handleApi(ex, path.substring(path.lastIndexOf('/') + 1));
			} else {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void handleApi(HttpExchange ex, String call) throws Exception {
		Map<String, String> p = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						new String(Base64.getMimeDecoder().decode(v), StandardCharsets.UTF_8));
			}
		}
		JSONObject reply = new JSONObject();
		try {
			JSONObject result;
			synchronized (this) {
				result = call(call, p);
			}
			reply.put("success", 1);
			reply.put("data", result);
		} catch (ApiError e) {
			reply.put("success", 0);
			reply.put("errorno", e.errorNo);
			reply.put("errormsg", e.getMessage());
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(ex, 200, Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** Whether the path's first part is one of the object store's buckets. */
	private boolean isBucketPath(String path) throws Exception {
		int slash = path.indexOf('/', 1);
		if (slash < 0) {
			return false;
		}
		String bucket = path.substring(1, slash);
		return bucket.equals(oss.getString("formBucket")) || bucket.equals(oss.getString("answerBucket"))
				|| bucket.equals(oss.getString("photoBucket"));
	}

	/**
	 * name = bucket/key. A signed request (a bucket path) must carry the signature that getOSSToken
	 * hands out; its errors are answered as the object store's XML error, which the storage client reads.
	 */
	private void handleStore(HttpExchange ex, String name, boolean signed) throws Exception {
		String method = ex.getRequestMethod();
		if (signed) {
			String h = ex.getRequestHeaders().getFirst("Authorization");
			// Unlike the object store, the string to sign has no canonicalized x-oss-* headers or
			// subresources, and the Date is never checked against the clock, so a request carrying
			// x-oss-* headers is refused here though the store would take it.
			String toSign = method + "\n" + header(ex, "Content-MD5") + "\n" + header(ex, "Content-Type") + "\n"
					+ header(ex, "Date") + "\n/" + name;
			if (h == null || !h.equals(token(toSign))) {
				sendStoreError(ex, 403, "SignatureDoesNotMatch", signed);
				return;
			}
		}
		if (signed && method.equals("PUT")) {
			// The body is stored as sent: a Content-MD5 header only enters the signature and is
			// never checked against the bytes, where the object store rejects a body whose digest
			// differs.
			byte[] bytes = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				store.put(name, bytes);
			}
			ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(bytes)).toUpperCase() + "\"");
			// Only error replies carry x-oss-request-id here, while the object store sends one
			// with every reply.
			send(ex, 200, new byte[0]);
			return;
		}
		// HEAD, DELETE and the store's other methods get 405 here though the object store serves
		// them, and a bucket listing (GET /bucket/) finds no key and answers NoSuchKey instead of
		// a list.
		if (!method.equals("GET")) {
			sendStoreError(ex, 405, "MethodNotAllowed", signed);
			return;
		}
		byte[] bytes;
		synchronized (this) {
			bytes = store.get(name);
		}
		if (bytes == null) {
			sendStoreError(ex, 404, "NoSuchKey", signed);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
		if (range != null && range.startsWith("bytes=")) {
			// Only the start of the range is read: "bytes=0-9" still returns everything from byte
			// 0 to the end, where the object store returns just those ten bytes, and a suffix
			// range such as "bytes=-5" fails to parse here and ends in the 500 reply of handle.
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from >= bytes.length) {
				sendStoreError(ex, 416, "InvalidRange", signed);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			send(ex, 206, Arrays.copyOfRange(bytes, from, bytes.length));
		} else {
			send(ex, 200, bytes);
		}
	}

	/** The error code as the body: plain for /files, the object store's XML error for a bucket path. */
	private static void sendStoreError(HttpExchange ex, int status, String code, boolean signed) throws IOException {
		if (!signed) {
			send(ex, status, status == 405 || status == 416 ? new byte[0] : code.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String requestId = UUID.randomUUID().toString();
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.getResponseHeaders().set("x-oss-request-id", requestId);
		send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
				+ "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	// ---------------------------------------------------------------- API calls

	private JSONObject call(String call, Map<String, String> p) throws Exception {
		JSONObject out = new JSONObject();
		long now = now();
		switch (call) {
		case "version":
			return new JSONObject(data.getJSONObject("version").toString());
		case "signinTestCode": {
			Sess s = session(p.get("testNumber"));
			String cls = s.d.optString("deviceClass", "any");
			String device = p.getOrDefault("deviceID", "");
			if ((cls.equals("pad") && !device.startsWith("0x0020")) || (cls.equals("phone") && !device.startsWith("0x0200"))) {
				throw new ApiError(1004, "This session is for " + cls + " devices.");
			}
			for (String k : new String[]{"sessionID", "testName", "sponsor", "subjectName", "duration", "mode", "type",
					"testTimeRender", "startType", "suspend", "isLive"}) {
				out.put(k, s.d.get(k));
			}
			out.put("startTime", startTime(s));
			out.put("endTime", startTime(s) + s.d.getLong("duration"));
			out.put("diff", diff(s));
			out.put("serverURL", getBaseUrl());
			if (s.d.has("liveURL")) {
				out.put("liveURL", getBaseUrl() + "/files/" + s.d.getString("liveURL"));
			}
			JSONObject logo = s.d.optJSONObject("logo");
			if (logo != null) {
				JSONObject urls = new JSONObject();
				for (String k : logo.keySet()) {
					urls.put(k, getBaseUrl() + "/files/" + logo.getString(k));
				}
				out.put("logo", urls);
			}
			return out;
		}
		case "confirmTestNumber": {
			Sess s = session(p.get("testNumber"));
			if (!"1".equals(p.get("confirm"))) {
				return out;
			}
			String formId = s.d.getString("formID");
			JSONObject form = new JSONObject();
			form.put("id", formId);
			form.put("sha1", formSha1.get(formId));
			form.put("expired", s.d.getInt("expired"));
			form.put("source", source(s.d.getInt("formProtocol"), "forms/" + formId + ".zip"));
			out.put("formlist", new JSONArray().put(form));
			out.put("mtsClientConfig", new JSONObject().put("stretch", s.d.optString("stretch", "fill")));
			JSONObject skin = new JSONObject();
			skin.put("sha1", s.skinSha1);
			skin.put("expired", s.d.getInt("expired"));
			skin.put("source", source(s.d.getInt("skinProtocol"), s.skinKey));
			out.put("skin", skin);
			return out;
		}
		case "login": {
			Sess s = session(p.get("testNumber"));
			for (Cand c : s.cands) {
				if (c.d.getString("candidateNumber").equals(p.get("candidateNumber"))) {
					if (c.uuid == null) {
						c.uuid = UUID.randomUUID().toString();
						byUuid.put(c.uuid, c);
					}
					out = new JSONObject(c.d.toString());
					out.put("uuid", c.uuid);
					out.put("startTime", startTime(s));
					if (c.photoTaken) {
						out.put("photo", new JSONObject().put("photoURI", getBaseUrl() + "/files/" + c.photoObject));
					}
					return out;
				}
			}
			throw new ApiError(1002, "Wrong candidate number.");
		}
		case "confirmCandidate": {
			Cand c = cand(p.get("uuid"), 1006);
			c.joined = "1".equals(p.get("confirm"));
			if (!c.joined) {
				return out;
			}
			Sess s = c.s;
			out.put("session", new JSONObject().put("status", candidateStatus(s)).put("diff", diff(s)));
			out.put("lateTime", isStarted(s) && s.d.getInt("startType") == 1 ? now - s.startAt : 0);
			out.put("msgMinTime", s.d.getString("msgMinTime"));
			out.put("minTime", s.d.getInt("minTime"));
			String formId = s.d.getString("formID");
			out.put("form", new JSONObject().put("id", formId)
					.put("password", encrypt(data.getJSONObject("papers").getJSONObject(formId).getString("password"))));
			out.put("shuffle", s.d.getLong("shuffle"));
			out.put("serverURL", getBaseUrl());
			return out;
		}
		case "resumeTest": {
			Cand c = cand(p.get("uuid"), 1006);
			if (c.uploaded || c.finished) {
				throw new ApiError(1005, "This candidate has already submitted.");
			}
			out.put("status", candidateStatus(c.s));
			out.put("diff", diff(c.s));
			out.put("remainTime", c.startedAt == 0 ? -1 : Math.max(0, c.startedAt + c.d.optLong("duration", c.s.d.getLong("duration")) - now));
			return out;
		}
		case "getStartTestStatus":
			return out.put("status", isStarted(cand(p.get("uuid"), 1006).s) ? 1 : 0);
		case "candidateStarted": {
			Cand c = cand(p.get("uuid"), 1006);
			if (!isStarted(c.s)) {
				throw new ApiError(1007, "The test has not started yet.");
			}
			if (c.startedAt == 0) {
				c.startedAt = now;
			}
			return out;
		}
		case "getPostAnswerStatus": {
			Cand c = cand(p.get("uuid"), 2501);
			if (c.uploaded) {
				throw new ApiError(2503, "The answers have already been uploaded.");
			}
			if (!c.joined) {
				throw new ApiError(2502, "This candidate has not joined the test.");
			}
			out.put("mode", 6);
			out.put("uploadURI", getBaseUrl());
			out.put("expired", c.s.d.getInt("expired"));
			out.put("dataPassword", c.s.d.getString("dataPassword"));
			out.put("responsePassword", c.s.d.getString("responsePassword"));
			out.put("showScore", c.s.d.getInt("showScore"));
			out.put("isForceVerify", c.d.optInt("isForceVerify", 0));
			out.put("bucketName", encrypt(oss.getString("answerBucket")));
			out.put("uploadPath", answerPrefix(c));
			return out;
		}
		case "getAnswerStatus": {
			Cand c = cand(p.get("uuid"), 2501);
			String prefix = oss.getString("answerBucket") + "/" + answerPrefix(c);
			JSONObject json = status(prefix + "responses.json", p.get("jsonSha1"));
			JSONObject zip = status(prefix + c.d.getString("candidateID") + ".zip", p.get("dataSha1"));
			JSONObject answer = status(prefix + "responses.zip", p.get("responseSha1"));
			out.put("jsonStatus", json).put("zipStatus", zip).put("answerStatus", answer);
			if (json.getInt("verified") + zip.getInt("verified") + answer.getInt("verified") == 3 && !c.uploaded) {
				c.uploaded = true;
				c.finished = true;
				c.score = score(c, new JSONObject(new String(store.get(prefix + "responses.json"), StandardCharsets.UTF_8)));
			}
			return out;
		}
		case "finish":
			cand(p.get("uuid"), 1006).finished = true;
			return out;
		case "getScore": {
			Cand c = cand(p.get("uuid"), 1006);
			out.put("status", c.uploaded ? 1 : 0);
			out.put("showScoreType", c.s.d.getInt("showScoreType"));
			out.put("candidateId", c.d.getString("candidateID"));
			out.put("candidateName", c.d.getString("displayName"));
			if (c.uploaded) {
				out.put("rawScore", c.score);
			}
			return out;
		}
		case "getOSSToken": {
			String uuid = p.get("uuid");
			if (!byUuid.containsKey(uuid) && !adminTokens.containsKey(uuid)) {
				session(p.get("testNumber"));
			}
			return out.put("OSSToken", token(p.get("content")));
		}
		case "adminLogin": {
			Sess s = session(p.get("testNumber"));
			if (!s.d.getString("adminPassword").equals(p.get("password"))) {
				throw new ApiError(1003, "Wrong password.");
			}
			String token = UUID.randomUUID().toString();
			adminTokens.put(token, s);
			out.put("uuid", token);
			out.put("sessionID", s.d.getString("sessionID"));
			out.put("testNumber", s.testNumber);
			out.put("subjectName", s.d.getString("subjectName"));
			JSONObject en = new JSONObject(), zh = new JSONObject();
			JSONArray types = data.getJSONArray("incidentTypes");
			for (int i = 0; i < types.length(); i++) {
				en.put("" + types.getJSONObject(i).getInt("no"), types.getJSONObject(i).getString("en"));
				zh.put("" + types.getJSONObject(i).getInt("no"), types.getJSONObject(i).getString("zh"));
			}
			out.put("incidents", en).put("incidentsCn", zh);
			return out;
		}
		case "refreshSession": {
			Sess s = admin(p);
			for (String k : new String[]{"type", "startType", "subjectName", "duration", "testTimeRender", "photoRequired"}) {
				out.put(k, s.d.get(k));
			}
			out.put("status", !isStarted(s) ? 1 : now < startTime(s) + s.d.getLong("duration") ? 11 : 16);
			out.put("startTime", startTime(s));
			int join = 0, submit = 0, photo = 0;
			for (Cand c : s.cands) {
				join += c.joined ? 1 : 0;
				submit += c.finished || c.uploaded ? 1 : 0;
				photo += c.photoTaken ? 1 : 0;
			}
			out.put("candidateTotalNumber", s.cands.size());
			out.put("candidateJoinNumber", join);
			out.put("candidateSubmitNumber", submit);
			out.put("candidatePhotoNumber", photo);
			out.put("candidateIncidentNumber", s.incidents.size());
			return out;
		}
		case "startSession": {
			Sess s = admin(p);
			if (!isStarted(s)) {
				s.startAt = now;
			}
			return out;
		}
		case "getCandidates": {
			Sess s = admin(p);
			int from = Integer.parseInt(p.getOrDefault("startIndex", "0"));
			int count = Integer.parseInt(p.getOrDefault("offset", "0"));
			JSONArray list = new JSONArray();
			for (int i = from; i < s.cands.size() && (count == 0 || i < from + count); i++) {
				Cand c = s.cands.get(i);
				JSONObject jc = new JSONObject();
				jc.put("name", c.d.getString("displayName"));
				jc.put("examNO", c.d.getString("candidateNumber"));
				jc.put("photoURL", c.photoTaken ? getBaseUrl() + "/files/" + c.photoObject : "");
				jc.put("incident", incidentsOf(s, jc.getString("examNO")).isEmpty() ? 0 : 1);
				jc.put("photoTaken", c.photoTaken ? 1 : 0);
				jc.put("photoUpload", new JSONObject().put("mode", 6).put("bucketName", oss.getString("photoBucket"))
						.put("uploadURI", getBaseUrl()).put("uploadPath", photoKey(c)).put("isForceVerify", 0));
				list.put(jc);
			}
			return out.put("candidates", list);
		}
		case "uploadPhotoFinish": {
			Cand c = candByNumber(admin(p), p.get("examNO"));
			for (Map.Entry<String, byte[]> e : store.entrySet()) {
				if (e.getKey().endsWith("/" + photoKey(c)) && sha1(e.getValue()).equals(p.get("photoSha1"))) {
					c.photoTaken = true;
					c.photoObject = e.getKey();
					return out;
				}
			}
			throw new ApiError(2601, "The photo has not been received.");
		}
		case "getIncidents": {
			JSONArray list = new JSONArray();
			for (JSONObject inc : incidentsOf(admin(p), p.getOrDefault("examNO", ""))) {
				JSONObject ji = new JSONObject(inc.toString());
				ji.remove("examNO");
				ji.put("incidentContent", incidentText(inc.getInt("incidentNO"), inc.getString("language").startsWith("zh")));
				list.put(ji);
			}
			return out.put("incidents", list);
		}
		case "operateIncidents": {
			Sess s = admin(p);
			// Seconds, as the app parses the picked date and time (DateUtils.parseToSeconds).
			long time = Long.parseLong(p.get("incidentTime"));
			if ("1".equals(p.get("actionType"))) {
				candByNumber(s, p.get("examNO"));
				JSONObject inc = new JSONObject();
				inc.put("id", nextIncidentId++);
				inc.put("examNO", p.get("examNO"));
				inc.put("incidentNO", Integer.parseInt(p.get("addIncidentNo")));
				inc.put("incidentInfo", p.get("addIncidentInfo"));
				inc.put("incidentTime", time);
				inc.put("language", p.getOrDefault("lang", ""));
				s.incidents.add(inc);
				return out;
			}
			for (JSONObject inc : s.incidents) {
				if (String.valueOf(inc.getInt("id")).equals(p.get("updateID"))) {
					inc.put("incidentNO", Integer.parseInt(p.get("updateIncidentNo")));
					inc.put("incidentInfo", p.get("updateIncidentInfo"));
					inc.put("incidentTime", time);
					return out;
				}
			}
			throw new ApiError(1301, "No such incident.");
		}
		default:
			throw new ApiError(1000, "Unknown call " + call + ".");
		}
	}

	// ---------------------------------------------------------------- helpers

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private Sess session(String testNumber) throws ApiError {
		String n = testNumber == null ? "" : testNumber.replace("-", "");
		for (Sess s : sessions) {
			if (s.testNumber.equals(n)) {
				return s;
			}
		}
		throw new ApiError(1001, "Unknown test number.");
	}

	private Cand cand(String uuid, int errorNo) throws ApiError {
		Cand c = byUuid.get(uuid);
		if (c == null) {
			throw new ApiError(errorNo, "Unknown candidate.");
		}
		return c;
	}

	private static Cand candByNumber(Sess s, String number) throws Exception {
		for (Cand c : s.cands) {
			if (c.d.getString("candidateNumber").equals(number)) {
				return c;
			}
		}
		throw new ApiError(1002, "Wrong candidate number.");
	}

	/** The proctor's token from adminLogin, in either the uuid or the testNumber slot. */
	private Sess admin(Map<String, String> p) throws ApiError {
		Sess s = adminTokens.get(p.get("uuid"));
		if (s == null) {
			s = adminTokens.get(p.get("testNumber"));
		}
		if (s == null) {
			throw new ApiError(1101, "Please sign in as the proctor.");
		}
		return s;
	}

	private static boolean isStarted(Sess s) {
		return s.startAt > 0 && now() >= s.startAt;
	}

	private long startTime(Sess s) {
		return s.startAt > 0 ? s.startAt : now() + Math.max(0, s.d.optLong("startOffset"));
	}

	/** Seconds until a timed session starts. */
	private long diff(Sess s) {
		return s.startAt > 0 ? Math.max(0, s.startAt - now()) : 0;
	}

	/** As the candidate's side reads it: 1 started, 11 waiting for the start, 26 over. */
	private int candidateStatus(Sess s) throws Exception {
		if (!isStarted(s)) {
			return 11;
		}
		return now() < s.startAt + s.d.getLong("duration") ? 1 : 26;
	}

	private JSONObject source(int protocol, String key) throws Exception {
		JSONObject src = new JSONObject();
		src.put("protocol", protocol);
		src.put("username", "");
		src.put("password", "");
		if (protocol == 6) {
			src.put("uri", getBaseUrl());
			src.put("bucketName", encrypt(oss.getString("formBucket")));
			src.put("downloadPath", key);
		} else {
			src.put("uri", getBaseUrl() + "/files/" + oss.getString("formBucket") + "/" + key);
		}
		return src;
	}

	private static String answerPrefix(Cand c) throws Exception {
		return "answers/" + c.s.d.getString("sessionID") + "/" + c.d.getString("candidateID") + "/";
	}

	private static String photoKey(Cand c) throws Exception {
		return "photos/" + c.s.d.getString("sessionID") + "/" + c.d.getString("candidateNumber") + ".jpg";
	}

	private JSONObject status(String name, String sha1) throws Exception {
		byte[] bytes = store.get(name);
		return new JSONObject().put("uploaded", bytes == null ? 0 : 1)
				.put("verified", bytes != null && sha1(bytes).equals(sha1) ? 1 : 0);
	}

	/** Each question whose response equals the key (case and spaces aside) scores scorePerQuestion. */
	private double score(Cand c, JSONObject responses) throws Exception {
		JSONObject paper = data.getJSONObject("papers").getJSONObject(c.s.d.getString("formID"));
		JSONObject key = paper.getJSONObject("key");
		int right = 0;
		JSONArray list = responses.getJSONArray("responses");
		for (int i = 0; i < list.length(); i++) {
			JSONObject r = list.getJSONObject(i);
			JSONArray k = key.optJSONArray(r.optString("itemID"));
			JSONArray answer = r.optJSONArray("answer");
			for (int j = 0; k != null && answer != null && j < answer.length(); j++) {
				JSONObject a = answer.optJSONObject(j);
				int no = a == null ? 0 : a.optInt("no", 0);
				if (no >= 1 && no <= k.length() && k.getString(no - 1).trim().equalsIgnoreCase(a.optString("response").trim())) {
					right++;
				}
			}
		}
		return right * paper.getDouble("scorePerQuestion");
	}

	private static List<JSONObject> incidentsOf(Sess s, String examNO) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject inc : s.incidents) {
			if (examNO.isEmpty() || inc.getString("examNO").equals(examNO)) {
				list.add(inc);
			}
		}
		return list;
	}

	private String incidentText(int no, boolean zh) throws Exception {
		JSONArray types = data.getJSONArray("incidentTypes");
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).getInt("no") == no) {
				return types.getJSONObject(i).getString(zh ? "zh" : "en");
			}
		}
		return "";
	}

	/** The Authorization value for a string to sign: "OSS id:" + Base64(HmacSHA1(secret, content)). */
	private String token(String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(oss.getString("accessKeySecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return "OSS " + oss.getString("accessKeyId") + ":"
				+ Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
	}

	/** The app's Base64Codec scheme: Base64 of the UTF-8 bytes XOR the app key's bytes. */
	private String encrypt(String plain) throws Exception {
		byte[] b = plain.getBytes(StandardCharsets.UTF_8);
		byte[] k = data.getString("appKey").getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			b[i] ^= k[i % k.length];
		}
		return Base64.getEncoder().encodeToString(b);
	}

	private static String sha1(byte[] bytes) throws Exception {
		return hex(MessageDigest.getInstance("SHA-1").digest(bytes));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Zips the files under dir (names relative to it), encrypted when a password is given. The
	 * demo copy (no password) leaves the wait sections (type 100-149) out of struct.xml: the demo
	 * test talks to no server, which a wait section would ask when to start.
	 */
	private static byte[] zip(File dir, String password, boolean demo) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = password == null ? new ZipOutputStream(bos) : new ZipOutputStream(bos, password.toCharArray())) {
			List<File> files = new ArrayList<>();
			collect(dir, files);
			for (File f : files) {
				String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
				byte[] bytes = Files.readAllBytes(f.toPath());
				if (demo && name.equals("struct.xml")) {
					bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll(
							"(?s)<section[^>]*type=\"1[0-4][0-9]\".*?</section>\\s*", "").getBytes(StandardCharsets.UTF_8);
				}
				ZipParameters zp = new ZipParameters();
				zp.setFileNameInZip(name);
				zp.setLastModifiedFileTime(f.lastModified());
				if (password != null) {
					zp.setEncryptFiles(true);
					zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
				}
				zos.putNextEntry(zp);
				zos.write(bytes);
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	private static void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, out);
			} else {
				out.add(f);
			}
		}
	}
}
