// Replacement for the object storage client's get request (obfuscated name).
package com.a.a.a.b.d;

public class e {
	private final String bucketName;
	private final String objectKey;
	private m range;

	public e(String bucketName, String objectKey) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
	}

	/** setRange */
	public void a(m range) {
		this.range = range;
	}

	/** getBucketName */
	public String a() {
		return bucketName;
	}

	/** getObjectKey */
	public String b() {
		return objectKey;
	}

	public m getRange() {
		return range;
	}
}
