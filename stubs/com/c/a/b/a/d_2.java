// Replacement for the image loader library's scale type (obfuscated name): mapped by name onto Universal Image Loader's ImageScaleType.
package com.c.a.b.a;

public enum d_2 {
	IN_SAMPLE_INT
}
