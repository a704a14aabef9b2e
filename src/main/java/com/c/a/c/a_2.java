package com.c.a.c;

import android.opengl.GLES10;

import com.c.a.b.a.e;
import com.c.a.b.a.h;

public final class a_2 {

	private static e a;

	static {
		// The array starts at 0, so if the query writes nothing, the floor of 2048 below is used.
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxBitmapDimension = Math.max(maxTextureSize[0], 2048);
		a = new e(maxBitmapDimension, maxBitmapDimension);
	}

	/**
	 * Any dimension of imageAware that is 0 or negative falls back to the same dimension of
	 * maxImageSize.
	 */
	public static e a(com.c.a.b.e.a_2 imageAware, e maxImageSize) {
		int width = imageAware.a();
		if (width <= 0)
			width = maxImageSize.a();

		int height = imageAware.b();
		if (height <= 0)
			height = maxImageSize.b();

		return new e(width, height);
	}

	/**
	 * Returns an integer subsample factor of at least 1. Target dimensions must be positive, or
	 * the non-power-of-2 branches divide by zero. Example with source 4000x3000 and target
	 * 1000x1000: both power-of-2 modes give 2, FIT_INSIDE without it gives max(4,3)=4, and CROP
	 * gives min(4,3)=3.
	 */
	public static int a(e srcSize, e targetSize, h viewScaleType, boolean powerOf2Scale) {
		final int srcWidth = srcSize.a();
		final int srcHeight = srcSize.b();
		final int targetWidth = targetSize.a();
		final int targetHeight = targetSize.b();

		int scale = 1;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
						scale *= 2;
					}
				} else {
					scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
				}
				break;
			case CROP:
				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
						scale *= 2;
					}
				} else {
					scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
				}
				break;
		}

		// Integer division yields 0 when the source is smaller than the target.
		if (scale < 1) {
			scale = 1;
		}
		// Grows the factor further until the result fits the maximum texture size.
		scale = a(srcWidth, srcHeight, scale, powerOf2Scale);

		return scale;
	}

	/**
	 * Terminates because scale only grows until both quotients fit. Doubling keeps a power of 2 as
	 * a power of 2.
	 */
	private static int a(int srcWidth, int srcHeight, int scale, boolean powerOf2) {
		final int maxWidth = a.a();
		final int maxHeight = a.b();
		while (srcWidth / scale > maxWidth || srcHeight / scale > maxHeight) {
			if (powerOf2) {
				scale *= 2;
			} else {
				scale += 1;
			}
		}
		return scale;
	}

	 /**
	  * Ceiling ratio of the source to the maximum size. For example, a width of 5000 against 2048
	  * gives ceil(2.44)=3.
	  */
	 public static int a(e srcSize) {
        final int srcWidth = srcSize.a();
        final int srcHeight = srcSize.b();
        final int targetWidth = a.a();
        final int targetHeight = a.b();
         
        int widthScale = (int)Math.ceil((float)srcWidth / (float)targetWidth);
        int heightScale = (int)Math.ceil((float)srcHeight / (float)targetHeight);
         
        // 两者取较大值
        return  Math.max(widthScale, heightScale);
    }
	
	/**
	 * Fits one side to the target and keeps the aspect ratio. Source 400x200 with target 100x100
	 * and FIT_INSIDE gives destination 100x50 and scale 0.25. Without stretch it only ever
	 * shrinks.
	 */
	public static float b(e srcSize, e targetSize, h viewScaleType, boolean stretch) {
		final int srcWidth = srcSize.a();
		final int srcHeight = srcSize.b();
		final int targetWidth = targetSize.a();
		final int targetHeight = targetSize.b();

		final float widthScale = (float) srcWidth / targetWidth;
		final float heightScale = (float) srcHeight / targetHeight;

		int destWidth;
		int destHeight;
		if ((viewScaleType == h.FIT_INSIDE && widthScale >= heightScale) || ((viewScaleType == h.CROP && widthScale < heightScale))) {
			destWidth = targetWidth;
			destHeight = (int) (srcHeight / widthScale);
		} else {
			destWidth = (int) (srcWidth / heightScale);
			destHeight = targetHeight;
		}

		float scale = 1;
		if ((!stretch && destWidth < srcWidth && destHeight < srcHeight) || (stretch && destWidth != srcWidth && destHeight != srcHeight)) {
			scale = (float) destWidth / srcWidth;
		}
		return scale;
	}
}
