// Replacement for the HTTP client library's headers (obfuscated name): hands on to OkHttp's Headers.
package c;

import okhttp3.Headers;

public class r {
	private final Headers headers;

	r(Headers headers) {
		this.headers = headers;
	}

	/** size */
	public int a() {
		return headers.size();
	}

	/** name(index) */
	public String a(int index) {
		return headers.name(index);
	}

	/** value(index) */
	public String b(int index) {
		return headers.value(index);
	}
}
