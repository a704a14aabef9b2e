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
		TypedArray attr=context.obtainStyledAttributes(attrs,AppResources.Styleable.CustomView);
		color = attr.getColor(1, 0xffffffff);
		heightFromWidth = attr.getBoolean(2, false);
		widthFromHeight = attr.getBoolean(0, false);
		selected = attr.getBoolean(3, false);
		size=attr.getInteger(4, 10);
		filled=attr.getBoolean(5,false);
		circleShape=attr.getBoolean(6,true);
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
		Canvas tempcCanvas = new Canvas(bitmap);
		tempcCanvas.drawColor(0);

		Paint g = new Paint();
		g.setAlpha(0);
		g.setColor(color);
		g.setStyle(Paint.Style.FILL);
		g.setAntiAlias(true);
		int w=getWidth();

		if (heightFromWidth)
			w-=NetworkUtil.dpToPx(getContext(), 4);
		else if(widthFromHeight){
			w=getHeight();
			w-=NetworkUtil.dpToPx(getContext(), 4);
		}

		if (selected){
			tempcCanvas.drawCircle(w/ 2, w/ 2, (w- NetworkUtil.dpToPx(getContext(), 2)) / 2, paint);
		}
		int radius= (((w- NetworkUtil.dpToPx(getContext(), 10) )) / 2);
		radius=(int)Math.rint(radius*size*10/100.00);
		if(circleShape == false){
			float f1=(radius / 2f);
			float f2=(w / 2f);
			float f3=(f2-f1);
			float f4=(f2+f1);
			tempcCanvas.drawRect(8, f3, w-8, f4, g);
		}else
			tempcCanvas.drawCircle(w / 2, w / 2, (radius), g);
		
		if(color == Color.WHITE){
			paint.setColor(Color.parseColor("#BABBBB"));
			tempcCanvas.drawCircle(w/ 2, w/ 2, (radius), paint);
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		if(bitmap!=null){
			bitmap.recycle();
		}
	}

	@Override
	public void setSelected(boolean select) {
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
