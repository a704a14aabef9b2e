// Replacement for the object storage client's put request (obfuscated name).
package com.a.a.a.b.d;

public class k {
	private final String bucketName;
	private final String objectKey;
	private final String uploadFilePath;
	private j metadata;
	private com.a.a.a.b.a.b_2<k> progressCallback;

	public k(String bucketName, String objectKey, String uploadFilePath) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
		this.uploadFilePath = uploadFilePath;
	}

	/** setMetadata */
	public void a(j metadata) {
		this.metadata = metadata;
	}

	/** setProgressCallback */
	public void a(com.a.a.a.b.a.b_2<k> progressCallback) {
		this.progressCallback = progressCallback;
	}

	/** getObjectKey */
	public String b() {
		return objectKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public j getMetadata() {
		return metadata;
	}

	public com.a.a.a.b.a.b_2<k> getProgressCallback() {
		return progressCallback;
	}
}
