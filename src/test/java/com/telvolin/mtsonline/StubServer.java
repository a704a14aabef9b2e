/*
 * Starts an ExamServer on port 0 with data.json as it is, or, when changes are given, with a copy
 * in which those top-level keys are replaced. The copy is written to data-test.json beside the
 * original and deleted when the JVM exits. Only the server on the unchanged data sets
 * examserver.url, which TestApplication reads when the app starts.
 */
package com.telvolin.mtsonline;

import examserver.ExamServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the stub exam server on a free port of this machine; the one on data.json as it is is
 * the one the app's settings point at when the app next starts (see TestApplication).
 */
public final class StubServer {

	public static final File DATA = new File("stubs/examserver/data.json");

	/** Starts a server on data.json, with the top-level entries of changes put over it. */
	public static ExamServer start(JSONObject changes) throws Exception {
		File data = DATA;
		if (changes != null) {
			// Example: changes {"a":1} over a file holding "a" and "b" gives a file with the new
			// "a" and the old "b"; a nested object is replaced whole, not merged.
			JSONObject json = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
			for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) {
				String key = keys.next();
				json.put(key, changes.get(key));
			}
			data = new File(DATA.getParentFile(), "data-test.json");
			data.deleteOnExit();
			Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		}
		ExamServer server = new ExamServer(0, data);
		server.start();
		// A server with changes leaves the property alone, so the app's next start still points at
		// the server on data.json.
		if (changes == null) {
			System.setProperty("examserver.url", server.getBaseUrl());
		}
		return server;
	}
}
