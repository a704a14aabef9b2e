// Replacement for the object storage client's byte range (obfuscated name): end -1 means to the end of the object.
package com.a.a.a.b.d;

public class m {
	private final long begin;
	private final long end;

	public m(long begin, long end) {
		this.begin = begin;
		this.end = end;
	}

	/** The Range header value, e.g. "bytes=100-". */
	@Override
	public String toString() {
		return "bytes=" + begin + "-" + (end == -1 ? "" : String.valueOf(end));
	}
}
