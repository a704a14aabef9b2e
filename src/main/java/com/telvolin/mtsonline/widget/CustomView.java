/*
 * Draws a square swatch as a circle or a horizontal bar in a chosen color, with an outer ring when
 * selected, and can force its own layout to be square. Settings come from styled XML attributes,
 * but only in the two-argument constructor; the other constructors keep the field defaults, so
 * there color starts at 0 rather than the XML default. onDraw renders into a fresh bitmap on every
 * frame and copies it onto the view's canvas. setSelected and setColor repaint only when the value
 * actually changes.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvolin.mtsonline.AppResources;
import com.telvolin.mtsonline.util.NetworkUtil;

public class CustomView extends ImageView {

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The field initializers declared below run before this body, so the attribute values read
		// here overwrite them and are not reset afterwards.
		TypedArray attr=context.obtainStyledAttributes(attrs,AppResources.Styleable.CustomView);
		color = attr.getColor(AppResources.Styleable.CustomView_backgroundColor, 0xffffffff);
		heightFromWidth = attr.getBoolean(AppResources.Styleable.CustomView_width, false);
		widthFromHeight = attr.getBoolean(AppResources.Styleable.CustomView_height, false);
		selected = attr.getBoolean(AppResources.Styleable.CustomView_selected, false);
		size=attr.getInteger(AppResources.Styleable.CustomView_size, 10);
		filled=attr.getBoolean(AppResources.Styleable.CustomView_fill,false);
		circleShape=attr.getBoolean(AppResources.Styleable.CustomView_circle,true);
	}

	private int color = 0;
	private boolean heightFromWidth = false;
	private boolean widthFromHeight = false;
	private boolean selected = false;
	private boolean filled = false;
	private boolean circleShape=true;
	private int size=10;

	public CustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomView(Context context) {
		super(context);
	}

	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Changing layout params inside onDraw requests a new layout, so a non-square view becomes
		// square after the next pass; when both flags are set, width is matched to height.
		if (widthFromHeight && getWidth() != getHeight()) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = getHeight();
			setLayoutParams(lp);
		} else if (heightFromWidth && getWidth() != getHeight()) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = getWidth();
			setLayoutParams(lp);
		}

		Paint paint = new Paint();
		paint.setAlpha(0);
		if (filled){
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
		}
		else {
			paint.setColor(Color.parseColor("#787777"));
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.5f);
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawColor(Color.TRANSPARENT);

		Paint fillPaint = new Paint();
		fillPaint.setAlpha(0);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		// w is the side of the square drawing area; with either flag set it is shortened by 4dp,
		// otherwise the full width is used unchanged.
		int w=getWidth();

		if (heightFromWidth)
			w-=NetworkUtil.dpToPx(getContext(), 4);
		else if(widthFromHeight){
			w=getHeight();
			w-=NetworkUtil.dpToPx(getContext(), 4);
		}

		if (selected){
			bitmapCanvas.drawCircle(w/ 2, w/ 2, (w- NetworkUtil.dpToPx(getContext(), 2)) / 2, paint);
		}
		// Radius is half of w minus 10dp, then scaled by size/10. With w at 100px and 10dp at 10px
		// the base is 45; size 10 keeps 45, and size 5 gives 22.5, which rint rounds to 22.
		int radius= (((w- NetworkUtil.dpToPx(getContext(), 10) )) / 2);
		radius=(int)Math.rint(radius*size*10/100.00);
		// The bar spans x from 8 to w-8 and is radius pixels tall, centred on the vertical middle
		// of w.
		if(!circleShape){
			float halfHeight=(radius / 2f);
			float center=(w / 2f);
			float top=(center-halfHeight);
			float bottom=(center+halfHeight);
			bitmapCanvas.drawRect(8, top, w-8, bottom, fillPaint);
		}else
			bitmapCanvas.drawCircle(w / 2, w / 2, (radius), fillPaint);
		
		// A white swatch gets its circle drawn a second time with paint set to a fixed color,
		// using whichever fill or stroke style paint was given above.
		if(color == Color.WHITE){
			paint.setColor(Color.parseColor("#BABBBB"));
			bitmapCanvas.drawCircle(w/ 2, w/ 2, (radius), paint);
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		if(bitmap!=null){
			bitmap.recycle();
		}
	}

	@Override
	public void setSelected(boolean select) {
		// The superclass's selected state is never updated here; only the local flag drives
		// drawing and CustomViewGroup's selection logic.
		if (selected != select) {
			selected = select;
			postInvalidate();
		}
	}

	public boolean getSelected() {
		return selected;
	}
	
	public int getValue(){
		return color;
	}
	
	public int getSize(){
		return size;
	}

	public void setColor(int value) {
		if (color != value) {
			color = value;
			postInvalidate();
		}
	}
}
