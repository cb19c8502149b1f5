/*
 * Screen that shows keyword rewards and an invite button. The click is passed to the BaseActivity
 * invite flow through onInviteClicked. When the base class reports that invitations were sent,
 * onInvitesSent logs, lets the base class handle the ids, and then closes this screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class RewardsKeywords extends BaseActivity {

	@Override
	protected void onInvitesSent(String[] invitationIds) {
		if(Logger.enabled) Logger.debug("RewardsKeywords", "handleSentInvitation");
		super.onInvitesSent(invitationIds);
		// Closes only after the base class has processed the sent invitation ids.
		finish();
	}

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		if(Logger.enabled) Logger.debug("RewardsKeywords", "initialization");

		setContentView(R.layout.keyword_rewards);

		initToolBarDefault(R.string.keyword_rewards_title, R.drawable.ic_home_white, false);

		Button invite = findViewById(R.id.btn_invite);

		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onInviteClicked();
			}
		});
		return true;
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
