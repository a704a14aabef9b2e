// Replacement for the image loader library's disk cache (obfuscated name): hands on to Universal Image Loader's DiskCache.
package com.c.a.a.a;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public class a_2 {
	private final DiskCache cache;

	public a_2(DiskCache cache) {
		this.cache = cache;
	}

	/** get: the cached file of the uri, or null */
	public File a(String uri) {
		return cache.get(uri);
	}
}
