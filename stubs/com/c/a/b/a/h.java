// Stand-in for the image loader library's view scale type (obfuscated name), for the project's own files under com/c/a.
package com.c.a.b.a;

public enum h {
	FIT_INSIDE, CROP
}
