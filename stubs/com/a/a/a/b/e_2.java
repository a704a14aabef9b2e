// Replacement for the object storage client's service error (obfuscated name): the store answered with an error status.
package com.a.a.a.b;

public class e_2 extends Exception {
	private final int statusCode;

	public e_2(int statusCode, String message) {
		super("HTTP " + statusCode + ": " + message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
