/*
 * Custom View drawing a circular progress indicator. The constructors read sizes from XML
 * attributes, then copy them into three Paints. Callers set a maximum and report progress with
 * setTextProgress, which converts it to degrees. onDraw fits a centered square inside the padding,
 * draws the full rim, then the arc from the top, then the text centered in the circle.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telvolin.mtsonline.AppResources;

/**
 * Round progress view: a rim circle, an arc for the progress and a text in the middle. It is a
 * plain View, not a ProgressBar, so the screens that try a ProgressBar cast first fall back to it.
 */
public class ProgressWheel extends View {

	private int max = 100;
	private int progressAngle = 0; // 0..360
	private String text = "";

	private int barWidth = 20;
	private int rimWidth = 20;
	private int textSize = 20;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
		setupPaints();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each attribute falls back to the field's default of 20 px when the layout does not set
		// it.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ProgressWheel);
		textSize = a.getDimensionPixelSize(AppResources.Styleable.ProgressWheel_textSize, textSize);
		barWidth = a.getDimensionPixelSize(AppResources.Styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = a.getDimensionPixelSize(AppResources.Styleable.ProgressWheel_rimWidth, rimWidth);
		a.recycle();
		// Paints are set up after the attributes are read, because the stroke widths and text size
		// are copied into them here and not read again.
		setupPaints();
	}

	private void setupPaints() {
		barPaint.setColor(0xFF2A8BD9);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(0xFFDDDDDD);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setMax(int max) {
		// Changing max does not redraw; it takes effect at the next setTextProgress.
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	/**
	 * progress counts against getMax(); text is shown in the middle, e.g. "45%".
	 */
	public void setTextProgress(int progress, String text) {
		this.text = text;
		// Degrees are computed in long: 45 of 100 gives 45 × 360 / 100 = 162. A max of 0 or below
		// gives an empty arc.
		setProgress(max > 0 ? (int) (progress * 360L / max) : 0);
	}

	/**
	 * Sets the arc directly in degrees, 0 to 360.
	 */
	public void setProgress(int angle) {
		// The angle is not clamped; values above 360 draw a full circle.
		progressAngle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the thicker stroke, used to inset the circle so the stroke is not clipped at the
		// edges.
		float stroke = Math.max(barWidth, rimWidth) / 2f;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		// Example: a 200×100 view with no padding and 20 px strokes gives size 100, left 50, top 0
		// and stroke 10, so the bounds are (60, 10, 140, 90).
		circleBounds.set(left + stroke, top + stroke, left + size - stroke, top + size - stroke);
		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
		// -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(circleBounds, -90, progressAngle, false, barPaint);
		// ascent is negative, so subtracting half of descent + ascent moves the baseline down
		// until the text's middle sits on the circle's center.
		float y = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, circleBounds.centerX(), y, textPaint);
	}
}
