/*
 * Shows a remaining duration as days, hours and minutes across three TimeUnit child views inflated
 * from a layout, and counts it down once a minute. init, run by the constructor, must find the
 * children before set writes into them.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class ScoreBoard extends FrameLayout {
	
	private TimeUnit days;
	private TimeUnit hours;
	private TimeUnit minutes;
	private CountDownTimer countDownTimer;
	
	public ScoreBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * The millisecond value is split into whole units, and seconds are dropped. For example,
	 * 90061000 ms (25 h 1 min 1 s) gives days 1, hours 1, minutes 1. Days are not wrapped.
	 */
	private int[] splitDuration(long millis) {
		java.util.concurrent.TimeUnit tu = java.util.concurrent.TimeUnit.MILLISECONDS;
		long minutes = tu.toMinutes(millis)%60;
		long hours = tu.toHours(millis)%24;
		long days = tu.toDays(millis);
		int result[] = {(int)days,(int)hours,(int)minutes};
		return result;
	}
	
	private void set(long millis) {
		int[] units= splitDuration(millis);
		days.setValue(units[0]);
		hours.setValue(units[1]);
		minutes.setValue(units[2]);
	}
	
	public void init(Context context, AttributeSet attrs) {
		Logger.log("ScoreBoard", "init");
		inflate(context, R.layout.score_board, this);

		days = findViewById(R.id.days);
		hours = findViewById(R.id.hours);
		minutes = findViewById(R.id.minutes);
	}
	
	public void startCountDown(long millisInFuture) {
		
		if (Logger.ENABLED) Logger.log("ScoreBoard", "startCountDownTimer millisInFuture="+millisInFuture);

		set(millisInFuture);
		// The display is filled once before the timer starts, and then refreshed on each
		// one-minute tick with the time left.
		countDownTimer=new CountDownTimer(millisInFuture, 60*1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				set(millisUntilFinished);
			}

			@Override
			public void onFinish() {

			}
		}.start();
	}
}
