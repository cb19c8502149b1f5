/*
 * A two-digit number display with a title, inflated from a layout. init stores the context, reads
 * the title attribute, then finds the digit and title views. setValue splits a number into its
 * tens and units digits.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class TimeUnit extends FrameLayout {
	
	private String titleText;
	private TextView tensView;
	private TextView unitsView;
	private TextView titleView;
	
	private Context context;

	public TimeUnit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * This uses the context field, so init must set it first; with null attrs, titleText stays
	 * null.
	 */
	private void readTitle(AttributeSet attrs) {
		if (attrs==null) {
			return;
		}
		
	    TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.TimeUnit);
	    try {
	    	// attribute index 0: title
	    	titleText = a.getString(0);
	    } finally {
	    	a.recycle();
	    }
	}
	
	public void setValue(int value) {
		// For example, 7 shows "0" and "7", and 23 shows "2" and "3". Values of 100 or more, such
		// as a large day count, put several digits in the tens view (123 gives "12" and "3").
		int tens=value/10;
		int units=value%10;
		
		tensView.setText(String.valueOf(tens));
		unitsView.setText(String.valueOf(units));
	}
	
	public void init(Context context, AttributeSet attrs) {
		Logger.log("TimeUnit", "init");
		inflate(context, R.layout.time_unit, this);
		this.context=context;
		
		readTitle(attrs);
		
		tensView = findViewById(R.id.number_one);
		unitsView = findViewById(R.id.number_two);
		titleView = findViewById(R.id.timeUnitText);
		titleView.setText(titleText);
	}
}
