/*
 * Reports soft-keyboard state to a KeyBoardStateListener, judged from height changes of this
 * layout. onSizeChanged posts the check to a Handler created on the constructing thread, so the
 * listener runs after the current layout pass finishes.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telvolin.mtsonline.util.ConsoleLog;
import com.telvolin.mtsonline.util.FileLog;

public class KeyBordLayout extends LinearLayout {

	static final String TAG =  KeyBordLayout.class.getSimpleName();
	
	private KeyBoardStateListener listener;
	private Handler handler;
	
	public KeyBordLayout(Context context) {
		super(context);
		handler = new Handler();
	}
	
	public KeyBordLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler();
	}
	
	public interface KeyBoardStateListener {
		public void onStateChanged(int state, int delta);
	}

	public void setOnKeyBordStateListener(KeyBoardStateListener keyBordStateListener) {
		listener = keyBordStateListener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// An old height of 0 means the first layout, which is not reported. Growth sends
				// state 0 with the gain. Anything else, including an unchanged height after a
				// width-only change, sends state 1 with the loss; for example, 800 to 500 gives
				// (1, 300).
				if(oldh!=0){
					ConsoleLog.logDebug(TAG, w+","+h+","+oldw+","+oldh);
					if(listener!=null){
						if(h>oldh){				
							FileLog.logDebug(TAG, "键盘关闭了");
							listener.onStateChanged(0, h-oldh);
						}else{
							FileLog.logDebug(TAG, "键盘打开了");
							listener.onStateChanged(1, oldh-h);
						}
					}
				}
			}
		});
		
	}
}
