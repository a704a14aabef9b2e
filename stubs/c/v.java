// Replacement for the HTTP client library's client (obfuscated name): hands on to OkHttp's OkHttpClient.
package c;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class v {
	final OkHttpClient client;

	v(OkHttpClient client) {
		this.client = client;
	}

	/** newCall */
	public e a(y request) {
		return new e(client.newCall(request.request));
	}

	/** Builder: a, b, c set the connect, read and write timeouts. */
	public static class a_2 {
		private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

		public a_2 a(long timeout, TimeUnit unit) {
			builder.connectTimeout(timeout, unit);
			return this;
		}

		public a_2 b(long timeout, TimeUnit unit) {
			builder.readTimeout(timeout, unit);
			return this;
		}

		public a_2 c(long timeout, TimeUnit unit) {
			builder.writeTimeout(timeout, unit);
			return this;
		}

		/** build */
		public v a() {
			return new v(builder.build());
		}
	}
}
