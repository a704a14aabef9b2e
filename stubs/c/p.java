// Replacement for the HTTP client library's form body (obfuscated name): hands on to OkHttp's FormBody.
package c;

import okhttp3.FormBody;

public class p extends z {
	p(FormBody body) {
		super(body);
	}

	/** Builder: a(name, value) = add, a() = build. */
	public static class a_2 {
		private final FormBody.Builder builder = new FormBody.Builder();

		public a_2 a(String name, String value) {
			builder.add(name, value);
			return this;
		}

		public p a() {
			return new p(builder.build());
		}
	}
}
