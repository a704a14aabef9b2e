// Replacement for the object storage client's client-side error (obfuscated name): network failure, cancel or missing signature.
package com.a.a.a.b;

public class b_2 extends Exception {
	public b_2(String message) {
		super(message);
	}

	public b_2(Throwable cause) {
		super(cause);
	}
}
