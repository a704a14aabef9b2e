// Replacement for the HTTP client library's response body (obfuscated name): hands on to OkHttp's ResponseBody.
package c;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ab {
	private final ResponseBody body;

	ab(ResponseBody body) {
		this.body = body;
	}

	/** string: reads the whole body and closes it */
	public String f() throws IOException {
		return body.string();
	}
}
