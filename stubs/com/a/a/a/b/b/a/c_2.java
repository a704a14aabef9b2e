// Replacement for the object storage client's custom-signer credential provider (obfuscated name): the app signs each request's string to sign.
package com.a.a.a.b.b.a;

public abstract class c_2 implements b_2 {
	/** signContent: the Authorization value for content, or null when none can be had. */
	public abstract String a(String content);
}
