/*
 * Vertical A–Z index. onDraw gives each of the 26 letters an equal slice of the height and
 * highlights the chosen one. dispatchTouchEvent maps the finger's Y to a slice, calls the listener
 * and updates the optional overlay TextView only when the slice changes, and clears everything on
 * lift or cancel.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A-Z index bar. The bar's height is split evenly among the letters; a touch reports the upper-case
 * letter under the finger once per change and shows it in the given TextView until the finger
 * lifts.
 */
public class TextViewBar extends View {

	public interface OnLetterChangedListener {
		void onLetterChanged(String letter);
	}

	static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private OnLetterChangedListener listener;
	private TextView textView;
	/**
	 * -1 means no letter is touched; it also forces the first touch to count as a change.
	 */
	private int chosenIndex = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextViewBar(Context context) {
		super(context);
	}

	public TextViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float single = height / (float) LETTERS.length;
		// Text size is 80% of the smaller of the slice height and the bar width, so letters fit in
		// a narrow or short bar.
		paint.setTextSize(Math.min(single * 0.8f, width * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == chosenIndex ? Color.BLUE : Color.GRAY);
			// The baseline sits 20% of a slice above the slice's bottom edge.
			canvas.drawText(LETTERS[i], width / 2f, single * (i + 1) - single * 0.2f, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The fraction of the height picks the slice: with height 520, Y 130 gives 130/520 × 26 =
		// 6.5, so index 6, "G". The clamps keep a finger dragged above or below the bar on A or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (index < 0) index = 0;
		if (index >= LETTERS.length) index = LETTERS.length - 1;

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				chosenIndex = -1;
				if (textView != null) {
					textView.setVisibility(View.INVISIBLE);
				}
				invalidate();
				break;
			default:
				// Moving inside the same slice reports nothing, so the listener fires once per
				// letter.
				if (index != chosenIndex) {
					chosenIndex = index;
					if (listener != null) {
						listener.onLetterChanged(LETTERS[index]);
					}
					if (textView != null) {
						textView.setText(LETTERS[index]);
						textView.setVisibility(View.VISIBLE);
					}
					invalidate();
				}
				break;
		}
		// Returning true claims the whole gesture, so later moves and the lift keep coming here.
		return true;
	}
}
