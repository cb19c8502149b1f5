/*
 * A Spinner that, when its adapter is empty and a listener is set, hands the click to that
 * listener instead of opening the dropdown.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
	
	private OnEmptyClickListener emptyClickListener;
	
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean performClick()
	{
	    // All three checks must hold; a null adapter or missing listener falls through to the
	    // normal Spinner click, and returning true reports the click as handled.
	    if (getAdapter()!=null && getAdapter().getCount()==0 && emptyClickListener!=null)
	    {
	    	emptyClickListener.onEmptyClick(this);
	        return true;
	    }
	    else
	    {
	        return super.performClick();
	    }
	}
	
	public void setOnEmptyClickListener(OnEmptyClickListener listener) {
		emptyClickListener = listener;
	}

	public static interface OnEmptyClickListener {
		public void onEmptyClick(View spinner);
	}
}
