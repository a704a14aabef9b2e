// Replacement for the HTTP client library's request body (obfuscated name): hands on to OkHttp's RequestBody.
package c;

import okhttp3.RequestBody;

public class z {
	final RequestBody body;

	z(RequestBody body) {
		this.body = body;
	}
}
