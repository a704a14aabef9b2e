// Replacement for the object storage client's configuration (obfuscated name): timeouts, concurrency and retries.
package com.a.a.a.b;

public class a_2 {
	int connectionTimeout = 15000;
	int socketTimeout = 15000;
	int maxConcurrentRequest = 5;
	int maxErrorRetry = 2;

	/** setConnectionTimeout (ms) */
	public void c(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** setSocketTimeout (ms) */
	public void b(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/** setMaxConcurrentRequest */
	public void a(int maxConcurrentRequest) {
		this.maxConcurrentRequest = maxConcurrentRequest;
	}

	/** setMaxErrorRetry */
	public void d(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}
}
