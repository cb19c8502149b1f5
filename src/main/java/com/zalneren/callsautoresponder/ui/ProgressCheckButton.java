package com.zalneren.callsautoresponder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class ProgressCheckButton extends FrameLayout {

	private static final String TAG = ProgressCheckButton.class.getSimpleName();
	
	private int animationDuration = 1000;

	private ImageButton okButton;
	
	private ImageButton errorButton;
	
	private ImageButton blockButton;

	private ProgressBar loadingSpinner;

	private View currentView;
	
	private Context context;
	
	private int state = 0;

	public ProgressCheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * currentView changes at once, before either fade ends. The old view ends INVISIBLE, not GONE,
	 * so the layout keeps its size.
	 */
	private void switchView(final View oldView, final View newView) {
		currentView=newView;
		// Set the content view to 0% opacity but visible
		if (newView!=null) {
			newView.setAlpha(0f);
			newView.setVisibility(View.VISIBLE);

			// Animate the content view to 100% opacity, and clear any animation
			// listener set on the view.
			newView.animate().alpha(1f).setDuration(animationDuration).setListener(null);
		}

		// Animate the old view to 0% opacity. After the animation ends,
		// set its visibility to INVISIBLE.

		if (oldView!=null) {
			oldView.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					oldView.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			Logger.debug(TAG, "oldView=NULL");
		}
	}
	
	// 1 = in progress, 2 = ok, 3 = error, 4 = blocked
	private View viewForState(int state) {
		// Any state outside 1..4 gives null, and switchView then only fades out the old view.
		View view=null;
		switch (state) {
		case 3:
			view=errorButton;
			break;
		case 4:
			view=blockButton;
			break;
		case 2:
			view=okButton;
			break;
		case 1:
			view=loadingSpinner;
			break;
		}
		return view;
	}
	
	private void hideAllButtons() {
		// Init final view visibilities - buttons hidden, spinner visible
		okButton.setVisibility(View.INVISIBLE);
		errorButton.setVisibility(View.INVISIBLE);
		blockButton.setVisibility(View.INVISIBLE);
		// currentView is still null here, so the first setState(1) has no old view to fade out.
		loadingSpinner.setVisibility(View.VISIBLE);
	}

	public void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.progress_check_button, this);
		this.context=context;

		okButton = findViewById(R.id.ok_button);
		errorButton = findViewById(R.id.error_button);
		blockButton = findViewById(R.id.block_button);
		loadingSpinner = findViewById(R.id.loading_spinner);

		// Init final view visibilities
		hideAllButtons();
	}
	
	public void setState(int newState) {
		Logger.debug(TAG, "setState newState="+newState);
		state=newState;
		// State 1 fades out whatever is showing. Every other state always fades out the spinner,
		// so the spinner should be showing first.
		if (state == 1) {
			//Made an exception for animate progress state.
			switchView(currentView, loadingSpinner);		
		} else {
			View newView=viewForState(state);
			Logger.debug(TAG, "newView="+newView);
			switchView(loadingSpinner,newView);
		}
	}
}
