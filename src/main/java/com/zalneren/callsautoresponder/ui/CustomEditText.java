/*
 * An EditText that tells an optional listener when the back key is released, before the input
 * method handles the key.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class CustomEditText extends EditText {
	
	private OnBackKeyListener backKeyListener;
	
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Only ACTION_UP triggers the listener, so one press calls it once rather than on both
	    	// down and up.
	    	if (event.getAction() == KeyEvent.ACTION_UP) {
	    		if (this.backKeyListener!=null) {
	    			this.backKeyListener.onBackKey(this);

	    		}
	    	}
	    }            

	    // The event is always passed on, so the listener cannot consume the back key.
	    return super.dispatchKeyEvent(event);
	}
	
	public void setOnBackKeyListener(OnBackKeyListener listener) {
		backKeyListener = listener;
	}

	public static interface OnBackKeyListener {
		public void onBackKey(View view);
	}
}
