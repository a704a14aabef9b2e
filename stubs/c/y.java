// Replacement for the HTTP client library's request (obfuscated name): hands on to OkHttp's Request.
package c;

import okhttp3.Request;

public class y {
	final Request request;

	y(Request request) {
		this.request = request;
	}

	/** Builder: a(url), a(body) = post, d() = build. */
	public static class a_2 {
		private final Request.Builder builder = new Request.Builder();

		public a_2 a(String url) {
			builder.url(url);
			return this;
		}

		public a_2 a(z body) {
			builder.post(body.body);
			return this;
		}

		public y d() {
			return new y(builder.build());
		}
	}
}
