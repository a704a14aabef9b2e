// Replacement for the image loader library's display options and their builder (obfuscated names): hands on to Universal Image Loader's DisplayImageOptions.
package com.c.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class c_2 {
	final DisplayImageOptions options;

	c_2(DisplayImageOptions options) {
		this.options = options;
	}

	public static class a_2 {
		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		/** showImageOnLoading */
		public a_2 a(int imageRes) {
			builder.showImageOnLoading(imageRes);
			return this;
		}

		/** showImageForEmptyUri */
		public a_2 b(int imageRes) {
			builder.showImageForEmptyUri(imageRes);
			return this;
		}

		/** cacheInMemory */
		public a_2 a(boolean cacheInMemory) {
			builder.cacheInMemory(cacheInMemory);
			return this;
		}

		/** cacheOnDisk */
		public a_2 b(boolean cacheOnDisk) {
			builder.cacheOnDisk(cacheOnDisk);
			return this;
		}

		/** imageScaleType */
		public a_2 a(com.c.a.b.a.d_2 scaleType) {
			builder.imageScaleType(ImageScaleType.valueOf(scaleType.name()));
			return this;
		}

		/** bitmapConfig */
		public a_2 a(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2(builder.build());
		}
	}
}
