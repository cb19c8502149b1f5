/*
 * Base screen that shows a title, a body text, five images and two buttons. onCreateContent
 * inflates the layout, finds every view, lets the subclass fill them through bindViews, and then
 * attaches the button listeners. The visit button delegates to the abstract onVisitWebClicked, and
 * the cancel button delegates to onCancelClicked, which closes the screen unless a subclass
 * overrides it.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

public abstract class Links extends BaseActivity {
	protected TextView titleView;
    protected TextView textView;
	protected Button visitWebButton;
	protected Button cancelButton;
    protected ImageView[] images;
	
	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.links);
        // Five slots match the img_1 to img_5 views found below.
        images = new ImageView[5];
		titleView = findViewById(R.id.links_title);
		textView = findViewById(R.id.links_text);
        images[0] = findViewById(R.id.img_1);
        images[1] = findViewById(R.id.img_2);
        images[2] = findViewById(R.id.img_3);
        images[3] = findViewById(R.id.img_4);
        images[4] = findViewById(R.id.img_5);
		visitWebButton = findViewById(R.id.btn_visit_web);
		cancelButton = findViewById(R.id.btn_cancel);
		
		// Runs only after all fields are assigned, so subclasses can use any of them here.
		bindViews();

		setupButtons();

		return true;
	}

	protected abstract void bindViews();

	protected void setupButtons() {
		visitWebButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onVisitWebClicked();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});
	}

	protected abstract void onVisitWebClicked();

	protected void onCancelClicked() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
