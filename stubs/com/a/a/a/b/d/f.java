// Replacement for the object storage client's get result (obfuscated name): the answer's body and its length.
package com.a.a.a.b.d;

import java.io.InputStream;

public class f {
	private final InputStream content;
	private final long contentLength;

	public f(InputStream content, long contentLength) {
		this.content = content;
		this.contentLength = contentLength;
	}

	/** getObjectContent */
	public InputStream a() {
		return content;
	}

	/** getContentLength: for a ranged get, the length of the part sent */
	public long b() {
		return contentLength;
	}
}
