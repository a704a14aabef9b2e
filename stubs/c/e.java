// Replacement for the HTTP client library's call (obfuscated name): hands on to OkHttp's Call.
package c;

import java.io.IOException;

import okhttp3.Call;

public class e {
	private final Call call;

	e(Call call) {
		this.call = call;
	}

	/** execute: OkHttp's own IOExceptions (SSLHandshakeException among them) reach the caller as they are. */
	public aa a() throws IOException {
		return new aa(call.execute());
	}
}
