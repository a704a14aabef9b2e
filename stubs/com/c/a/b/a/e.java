// Stand-in for the image loader library's image size (obfuscated name), for the project's own files under com/c/a.
package com.c.a.b.a;

public class e {
	private final int width;
	private final int height;

	public e(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** width */
	public int a() {
		return width;
	}

	/** height */
	public int b() {
		return height;
	}
}
