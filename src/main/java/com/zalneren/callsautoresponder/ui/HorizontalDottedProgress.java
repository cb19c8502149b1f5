/*
 * Draws a row of dots in one color, with one enlarged dot that steps to the next dot every
 * animation cycle. The constructor scales the default sizes by screen density and then reads
 * color, dot count and cycle length from XML. onAttachedToWindow starts an endlessly repeating
 * animation; each of its frames invalidates the view, and each repeat advances activeIndex, which
 * onDraw reads. onSizeChanged spreads the dots evenly across the width.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.zalneren.web.keywordsmsautoreply.R;

public class HorizontalDottedProgress extends View {

	/**
	 * These defaults are in dp and become pixels in scaleForDensity; dotSpacing is replaced again
	 * by onSizeChanged.
	 */
	private int dotSpacing = 20;
	private int dotRadius = 5;
	private int activeDotRadius = 8;
	private int dotCount = 10;
	private int animationDuration = 500;
	private int activeIndex;
	private int color = Color.parseColor("#fd583f");

	public HorizontalDottedProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleForDensity();		
		readStyleAttributes(context, attrs);
	}
	
	private void readStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( 
				attrs, 
				R.styleable.HorizontalDottedProgress, 
				0, 
				0);
		try {
			// attribute indices: 0 color, 1 dot count, 2 animation duration
			color=a.getColor(0, color);
			// Clamping the count to 1–100 keeps w/dotCount in onSizeChanged from dividing by zero,
			// and the duration is clamped to 100–3000 ms.
			dotCount=Math.min(Math.max(a.getInteger(1, dotCount), 1), 100);
			animationDuration=Math.min(Math.max(a.getInteger(2, animationDuration), 100), 3000);
		} finally {
			a.recycle();
		}
	}

	private void drawDots(Canvas canvas, Paint paint) {
		int r;
		int p = dotSpacing;
		for (int i = 0; i < dotCount; i++) {
			if(i == activeIndex) {
				r = activeDotRadius;
			} else {
				r = dotRadius;
			}
			// Each dot sits in the middle of its slot. For example, a width of 300 with 10 dots
			// gives a spacing of 30 and centers at 15, 45, … 285. The y value of activeDotRadius
			// centers the row in the 2×activeDotRadius height set in onMeasure.
			canvas.drawCircle(p*i + dotSpacing/2, activeDotRadius, r, paint);
		}
	}

	private void scaleForDensity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// The casts truncate. At density 1.5, the values become a spacing of 30, a radius of 7
		// (from 7.5) and an active radius of 12.
		dotSpacing = (int)(dotSpacing * density);
		dotRadius = (int)(dotRadius * density);
		activeDotRadius = (int)(activeDotRadius * density);
	}

	private void beginLoop() {
		Animation animation = new ProgressAnimation();
		animation.setDuration(animationDuration);
		animation.setRepeatCount(ProgressAnimation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}
			
			@Override
		    public void onAnimationRepeat(Animation animation) {
				// The index wraps from dotCount-1 back to 0, so with 10 dots and 500 ms cycles the
				// big dot sweeps the row every 5 s.
				activeIndex++;
				 if (activeIndex >= dotCount) {
					 activeIndex = 0;
				 }
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		startAnimation(animation);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		beginLoop();		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(isShown()) {
			Paint paint = new Paint();
			paint.setColor(color);
			drawDots(canvas, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//Use width mesure but custom height
		setMeasuredDimension(widthMeasureSpec, activeDotRadius*2);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dotSpacing = w/dotCount;
	}

	private class ProgressAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Nothing is transformed here; the animation exists only to call invalidate each frame
			// so onDraw repaints.
			invalidate();
		}
	}
}
