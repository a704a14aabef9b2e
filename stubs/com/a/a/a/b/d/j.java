// Replacement for the object storage client's object metadata (obfuscated name): Content-Type and Content-MD5.
package com.a.a.a.b.d;

public class j {
	private String contentType;
	private String contentMD5;

	/** setContentType */
	public void a(String contentType) {
		this.contentType = contentType;
	}

	/** setContentMD5 */
	public void b(String contentMD5) {
		this.contentMD5 = contentMD5;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentMD5() {
		return contentMD5;
	}
}
