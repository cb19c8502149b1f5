/*
 * An EditTextPreference that keeps only whole numbers, optionally capped by a numberMaxValue
 * attribute from the layout XML. setupInput reads the cap first and registers a bind listener,
 * which sets number input on the dialog's EditText and, when the cap is positive, attaches
 * NumberRangeFilter to block keystrokes that would exceed it. setText drops any text that is not
 * an int, and getSummary puts the stored text in place of %s.
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import logging.Logger;

public class NumberEditTextPreference extends EditTextPreference {
	/**
	 * 0 means no cap, in which case no range filter is attached.
	 */
	private int maxValue = 0;
	
    public NumberEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupInput(context, attrs);
    }
    public NumberEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupInput(context, attrs);
    }
    public NumberEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupInput(context, attrs);
    }
    public NumberEditTextPreference(Context context) {
    	super(context);
    	setupInput(context, null);
    }
    private void setupInput(Context context, AttributeSet attrs) {
        readMaxValue(context, attrs);
        // The listener reads maxValue each time the dialog field is bound, so it sees the value
        // readMaxValue set earlier.
        setOnBindEditTextListener(new OnBindEditTextListener() {
        	@Override
        	public void onBindEditText(EditText editText) {
        		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        		if (maxValue > 0) {
        			editText.setFilters(new InputFilter[] {new NumberRangeFilter(0, maxValue)});
        		}
        	}
        });
    }
    private void readMaxValue(Context context, AttributeSet attrs) {
    	if (attrs != null) {
            String LOCAL_NS = "http://schemas.android.com/apk/res-auto";
            // Looks the attribute up in the app's res-auto namespace; a missing attribute gives 0.
            maxValue = attrs.getAttributeIntValue(LOCAL_NS, "numberMaxValue", 0);
    	}
    }
    
    /***** Summary handling *****/
    @Override  
    public CharSequence getSummary() {                
       CharSequence summary = super.getSummary();
       String value = getText();
       return summary.toString().replace("%s", value);
    }

    @Override
    public void setText(String text) {
    	try {
	        // Parsed only as a check: text that is null, empty or not an int throws, is logged and
	        // is never stored, e.g. "12a" leaves the old value in place.
	        Integer.parseInt(text);
	        super.setText(text);
    	} catch (Exception ex) {
    		Logger.warn("NumberEditTextPreference", "Couldn't save number preference text="+text);
    	}
    }
    
    /***** Helper classes *****/
    // ---------------------------------------------------------
    // Filter
    // ---------------------------------------------------------
    static class NumberRangeFilter implements InputFilter {
        private int min, max;
        public NumberRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        	// Returning null keeps the typed characters, while returning "" drops them.
        	CharSequence result = null;
            try {
                // The candidate is the old text with the new characters put in place of the
                // replaced range, e.g. dest "12" plus source "3" at the end gives 123, rejected
                // when max is 100. An empty candidate is accepted so the field can be cleared.
                String candidate = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                if (candidate.isEmpty()) {
                    return null;
                }
                int input = Integer.parseInt(candidate);
                if (isInRange(min, max, input)) {
                    result = null;
                } else {
		            result = "";
		        }
            } catch (NumberFormatException nfe) { 
            	nfe.printStackTrace();
                result = "";
            }
            return result;
        }
        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order: (0, 100) and (100, 0) both pass 50 and reject
            // 150.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
