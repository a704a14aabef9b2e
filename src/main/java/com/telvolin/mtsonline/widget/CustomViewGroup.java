/*
 * Keeps a single-choice selection among its CustomView children and reports the chosen child's
 * color and size. Children added through addView get this group as their click listener, and only
 * the first pre-selected child stays selected. Clicks then move the selection and notify the
 * ValueChangeListener. setColor and setColors cast every child to CustomView, so the group must
 * hold only CustomView children.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CustomViewGroup extends LinearLayout implements View.OnClickListener {
	private CustomView selectedView;
	private ValueChangeListener listener;

	public CustomViewGroup(Context context) {
		super(context);
	}

	public CustomViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof CustomView){
			CustomView circleView = (CustomView)child;
			// A later child that is already marked selected is cleared before it is added, so
			// selectedView remains the only selected child.
			if (circleView.getSelected()){
				if (selectedView == null){
					selectedView = circleView;
				} else{
					circleView.setSelected(false);
				}
			}
			circleView.setOnClickListener(this);
		}
		super.addView(child, index, params);
	}
	
	static public interface ValueChangeListener {
		public void onValueChanged(int value,int size);
	}

	public void setValueChangeListener(ValueChangeListener valueChangeListener) {
		listener = valueChangeListener;
	}
	
	public int getCurrentValue() {
		if (selectedView!=null)
			return selectedView.getValue();
		else
			return 0;
	}
	
	/**
	 * The fallback of 10 matches CustomView's default size.
	 */
	public int getCurrentSize(){
		if(selectedView!=null)
			return selectedView.getSize();
		else
			return 10;
	}

	@Override
	public void onClick(View view) {
		CustomView selected = (CustomView) view;
		CustomView oldSelectedView = selectedView;
		

		// Clicking the child that is already selected does nothing and sends no event. Any other
		// click selects the child, clears the old one and notifies the listener.
		if ((selected.getSelected())&&(oldSelectedView != null && oldSelectedView.getSelected())){
			return;
		} else{
			selected.setSelected(true);
			if (oldSelectedView != null)
				oldSelectedView.setSelected(false);
			selectedView = selected;
			if(listener!=null)
				listener.onValueChanged(selectedView.getValue(),selectedView.getSize());
		}
	}
	
	//set new color to display in color picker
	public void setColor(int value){
		for (int i = 0; i < this.getChildCount(); i++) {
			CustomView cv = (CustomView) this.getChildAt(i);
			cv.setColor(value);
				
		}
	}
	//set relevant new colors to display in the picker
	public void  setColors(String[] defaultcolor){
		for (int i = 0; i < this.getChildCount(); i++) {
			CustomView cv = (CustomView) this.getChildAt(i);
			// Colors are applied in child order. With five children and three strings, the first
			// three show those colors and the last two are hidden. parseColor throws on a string
			// it cannot read.
			if (i < defaultcolor.length){
				cv.setColor( Color.parseColor(defaultcolor[i]));
				cv.setVisibility(View.VISIBLE);
			}else
				cv.setVisibility(View.GONE);
				
		}
	}
}
