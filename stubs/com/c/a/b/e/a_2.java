// Stand-in for the image loader library's image-aware view (obfuscated name), for the project's own files under com/c/a.
package com.c.a.b.e;

public interface a_2 {
	/** width */
	int a();

	/** height */
	int b();
}
