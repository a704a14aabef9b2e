// Replacement for the object storage client's interface (obfuscated name): asynchronous put and get of objects.
package com.a.a.a.b;

public interface c_2 {
	/** asyncPutObject */
	com.a.a.a.b.c.c_2 a(com.a.a.a.b.d.k request, com.a.a.a.b.a.a_2<com.a.a.a.b.d.k, com.a.a.a.b.d.l> callback);

	/** asyncGetObject */
	com.a.a.a.b.c.c_2 a(com.a.a.a.b.d.e request, com.a.a.a.b.a.a_2<com.a.a.a.b.d.e, com.a.a.a.b.d.f> callback);
}
