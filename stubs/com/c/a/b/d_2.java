// Replacement for the image loader library's loader (obfuscated name): hands on to the Universal Image Loader singleton.
package com.c.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class d_2 {
	/** TAG */
	public static final String a = ImageLoader.TAG;

	private static final d_2 instance = new d_2();

	/** getInstance: every call reaches the one real ImageLoader. */
	public static d_2 a() {
		return instance;
	}

	/** init */
	public void a(e_2 configuration) {
		ImageLoader.getInstance().init(configuration.configuration);
	}

	/** displayImage */
	public void a(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView);
	}

	/** loadImage */
	public void a(String uri, c_2 options, final com.c.a.b.f.a_2 listener) {
		ImageLoader.getInstance().loadImage(uri, options.options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.a(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				listener.a(imageUri, view, new com.c.a.b.a.b_2(failReason));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.a(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.b(imageUri, view);
			}
		});
	}

	/** clearMemoryCache */
	public void b() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	/** clearDiskCache */
	public void e() {
		ImageLoader.getInstance().clearDiskCache();
	}

	/** getDiskCache */
	public com.c.a.a.a.a_2 c() {
		return new com.c.a.a.a.a_2(ImageLoader.getInstance().getDiskCache());
	}
}
