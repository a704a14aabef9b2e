package com.c.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Every method of a_2 is implemented empty, so a subclass overrides only those it needs.
 */
public class c_2 implements a_2 {

	@Override
	public void a(String imageUri, View view) {
	}

	@Override
	public void a(String imageUri, View view, com.c.a.b.a.b_2 failReason) {
	}

	@Override
	public void a(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void b(String imageUri, View view) {
	}
}
