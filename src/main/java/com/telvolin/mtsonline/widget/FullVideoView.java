/*
 * VideoView whose measured size is exactly what the parent's measure specs allow, ignoring the
 * video's own dimensions.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes exactly the size its layout gives it instead of keeping the video's
 * aspect ratio, so the callers' LayoutParams width and height are the size on screen.
 */
public class FullVideoView extends VideoView {

	public FullVideoView(Context context) {
		super(context);
	}

	public FullVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 returns the spec's size for EXACTLY and AT_MOST and 0 for
		// UNSPECIFIED, so an unbounded parent gets a zero-sized view.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
