// Replacement for the object storage client's progress callback (obfuscated name); called on a worker thread.
package com.a.a.a.b.a;

public interface b_2<T> {
	void a(T request, long currentSize, long totalSize);
}
