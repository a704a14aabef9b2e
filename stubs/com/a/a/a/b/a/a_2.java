// Replacement for the object storage client's completion callback (obfuscated name); called on a worker thread.
package com.a.a.a.b.a;

public interface a_2<Q, R> {
	/** onSuccess */
	void a(Q request, R result);

	/** onFailure: one of the two exceptions is set */
	void a(Q request, com.a.a.a.b.b_2 clientException, com.a.a.a.b.e_2 serviceException);
}
