// Replacement for the HTTP client library's response (obfuscated name): hands on to OkHttp's Response.
package c;

import okhttp3.Response;

public class aa {
	private final Response response;

	aa(Response response) {
		this.response = response;
	}

	/** isSuccessful */
	public boolean c() {
		return response.isSuccessful();
	}

	/** headers */
	public r e() {
		return new r(response.headers());
	}

	/** header(name), null when absent */
	public String a(String name) {
		return response.header(name);
	}

	/** body */
	public ab f() {
		return new ab(response.body());
	}
}
