/*
 * Editor for the seven subscription messages, numbered 1 to 7: opt-out, opt-out reply, opt-in,
 * legal, signature, help reply and privacy. onCreateContent first looks up every view.
 * bindListeners then builds one collapsed SectionToggle per section and attaches the tooltips and
 * buttons, and loadSubscriptions fills the fields from the subscriptions table. An optional
 * "open_type" extra can expand one section, which only works after the toggles exist. Save writes
 * all seven records and closes. Restore writes the default legal text on its own. Validate checks
 * the privacy link and opens it in a browser.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.SubscriptionData;

import widgets.SectionToggle;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class Subscription extends BaseActivity {

	/**
	 * Created in bindListeners, all collapsed at first. expandSection relies on them existing, so
	 * it must not run before bindListeners.
	 */
	SectionToggle optOutToggle, optOutReplayToggle, optInToggle, legalToggle, signatureToggle, helpReplayToggle, privacyToggle;

	private ImageView optOutExpand, optOutReplayExpand, optInExpand, legalExpand, signatureExpand, helpReplayExpand, privacyExpand;
	private View optOutSettings, optOutReplaySettings, optInSettings, legalSettings, signatureSettings, helpReplaySettings, privacySettings;
	private ImageView optOutTooltip, optOutReplayTooltip, optInTooltip, legalTooltip, signatureTooltip, helpReplayTooltip, privacyTooltip;
	private TextView optOutTitle, optOutReplayTitle, optInTitle, legalTitle, signatureTitle, helpReplayTitle, privacyTitle;

	private Button saveButton, cancelButton, restoreButton, validateButton;

	/**
	 * The privacy section keeps its link in privacyLink, which is read from and saved to the
	 * record's keywords slot.
	 */
	private EditText optOutMsg, optOutReplayMsg, optOutReplayKeywords, optInMsg, optInKeywords, legalMsg, signatureMsg, helpReplayMsg, helpReplayKeywords, privacyMsg, privacyLink;

	private void bindListeners() {
		if(Logger.enabled) Logger.debug("Subscription", "initListeners");

		// The views passed in must already be found, so this method runs only after all the
		// findViewById calls.
		optOutToggle = new SectionToggle(optOutExpand, optOutSettings, false);
		optOutReplayToggle = new SectionToggle(optOutReplayExpand, optOutReplaySettings, false);
		optInToggle = new SectionToggle(optInExpand, optInSettings, false);
		legalToggle = new SectionToggle(legalExpand, legalSettings, false);
		signatureToggle = new SectionToggle(signatureExpand, signatureSettings, false);
		helpReplayToggle = new SectionToggle(helpReplayExpand, helpReplaySettings, false);
		privacyToggle = new SectionToggle(privacyExpand, privacySettings, false);

		// The arrow icon and the title share the same toggle, so a click on either one expands or
		// collapses the section.
		optOutExpand.setOnClickListener(optOutToggle);
		optOutTitle.setOnClickListener(optOutToggle);
		optOutReplayExpand.setOnClickListener(optOutReplayToggle);
		optOutReplayTitle.setOnClickListener(optOutReplayToggle);
		optInExpand.setOnClickListener(optInToggle);
		optInTitle.setOnClickListener(optInToggle);
		legalExpand.setOnClickListener(legalToggle);
		legalTitle.setOnClickListener(legalToggle);
		signatureExpand.setOnClickListener(signatureToggle);
		signatureTitle.setOnClickListener(signatureToggle);
		helpReplayExpand.setOnClickListener(helpReplayToggle);
		helpReplayTitle.setOnClickListener(helpReplayToggle);
		privacyExpand.setOnClickListener(privacyToggle);
		privacyTitle.setOnClickListener(privacyToggle);

		// Each tooltip icon anchors its own description string.
		optOutTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(optOutTooltip, R.string.opt_out_tooltip_desc);
			}
		});
		optOutReplayTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(optOutReplayTooltip, R.string.opt_out_replay_tooltip_desc);
			}
		});
		optInTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(optInTooltip, R.string.opt_in_tooltip_desc);
			}
		});
		legalTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(legalTooltip, R.string.legal_tooltip_desc);
			}
		});
		signatureTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(signatureTooltip, R.string.signature_tooltip_desc);
			}
		});
		helpReplayTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(helpReplayTooltip, R.string.help_replay_tooltip_desc);
			}
		});
		privacyTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltipDefault(privacyTooltip, R.string.privacy_tooltip_desc);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSubscriptions();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restoreDefaultLegal();
			}
		});
		validateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateLink();
			}
		});
	}

	private void loadSubscriptions() {
		if(Logger.enabled) Logger.debug("Subscription", "initSubscription");

		// Reads every stored record with the same -1 argument that saveSubscriptions passes when
		// it writes.
		List<SubscriptionData> subscriptions = appGlobals.getSubscriptionsTable().getSubscriptions(-1);
		int type;
		// Records are matched to fields by type. If a type appears twice, the later record
		// overwrites the fields, and types outside 1 to 7 are ignored.
		for (SubscriptionData subscriptionData : subscriptions) {
			type = subscriptionData.getType();
			if(type == 1) {
				optOutMsg.setText(subscriptionData.getMessage());
			} else if(type == 2) {
				optOutReplayKeywords.setText(subscriptionData.getKeywords());
				optOutReplayMsg.setText(subscriptionData.getMessage());
			} else if(type == 3) {
				optInKeywords.setText(subscriptionData.getKeywords());
				optInMsg.setText(subscriptionData.getMessage());
			} else if(type == 4) {
				legalMsg.setText(subscriptionData.getMessage());
			} else if(type == 5) {
				signatureMsg.setText(subscriptionData.getMessage());
			} else if(type == 6) {
				helpReplayKeywords.setText(subscriptionData.getKeywords());
				helpReplayMsg.setText(subscriptionData.getMessage());
			} else if(type == 7) {
				// For type 7 the keywords slot holds the privacy link.
				privacyLink.setText(subscriptionData.getKeywords());
				privacyMsg.setText(subscriptionData.getMessage());
			}
		}
	}

	/**
	 * Section numbers match the record types. For example, 4 selects the legal section, and any
	 * value outside 1 to 7 leaves toggle null, so nothing happens.
	 */
	private void expandSection(int expandType) {
		SectionToggle toggle = null;
		switch (expandType) {
			case 1:
				toggle = optOutToggle;
				break;
			case 2:
				toggle = optOutReplayToggle;
				break;
			case 3:
				toggle = optInToggle;
				break;
			case 4:
				toggle = legalToggle;
				break;
			case 5:
				toggle = signatureToggle;
				break;
			case 6:
				toggle = helpReplayToggle;
				break;
			case 7:
				toggle = privacyToggle;
				break;
		}
		// Toggles only a collapsed section, since toggling one that is already open would close
		// it.
		if(toggle != null && !toggle.isExpanded()) {
			toggle.toggle();
		}
	}

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		if(Logger.enabled) Logger.debug("Subscription", "initialization Subscription");
		// -1 when the extra is absent, which the check before expandSection treats as "expand
		// nothing".
		int openType = getIntent().getIntExtra("open_type", -1);

		setContentView(R.layout.general_subscription);
		initToolBarDefault(R.string.menu_subscription, R.drawable.ic_home_white, false);

		optOutMsg = findViewById(R.id.opt_out_msg);
		optOutReplayMsg = findViewById(R.id.opt_out_replay_msg);
		optOutReplayKeywords = findViewById(R.id.opt_out_replay_keywords);

		optInMsg = findViewById(R.id.opt_in_msg);
		optInKeywords = findViewById(R.id.opt_in_keywords);

		optOutTooltip = findViewById(R.id.opt_out_tooltip);
		optOutReplayTooltip = findViewById(R.id.opt_out_replay_tooltip);
		optInTooltip = findViewById(R.id.opt_in_tooltip);
		legalTooltip = findViewById(R.id.legal_tooltip);
		signatureTooltip = findViewById(R.id.signature_tooltip);
		helpReplayTooltip = findViewById(R.id.help_replay_tooltip);
		privacyTooltip = findViewById(R.id.privacy_tooltip);

		legalMsg = findViewById(R.id.legal_msg);

		signatureMsg = findViewById(R.id.signature_msg);

		helpReplayMsg = findViewById(R.id.help_replay_msg);
		helpReplayKeywords = findViewById(R.id.help_replay_keywords);

		privacyMsg = findViewById(R.id.privacy_msg);
		privacyLink = findViewById(R.id.privacy_link);

		optOutTitle = findViewById(R.id.opt_out_title);
		optOutReplayTitle = findViewById(R.id.opt_out_replay_title);
		optInTitle = findViewById(R.id.opt_in_title);
		legalTitle = findViewById(R.id.legal_title);
		signatureTitle = findViewById(R.id.signature_title);
		helpReplayTitle = findViewById(R.id.help_replay_title);
		privacyTitle = findViewById(R.id.privacy_title);

		optOutExpand = findViewById(R.id.expand_opt_out_settings);
		optOutReplayExpand = findViewById(R.id.expand_opt_out_replay_settings);
		optInExpand = findViewById(R.id.expand_opt_in_settings);
		legalExpand = findViewById(R.id.expand_legal_settings);
		signatureExpand = findViewById(R.id.expand_signature_settings);
		helpReplayExpand = findViewById(R.id.expand_help_replay_settings);
		privacyExpand = findViewById(R.id.expand_privacy_settings);

		optOutSettings = findViewById(R.id.opt_out_settings);
		optOutReplaySettings = findViewById(R.id.opt_out_replay_settings);
		optInSettings = findViewById(R.id.opt_in_settings);
		legalSettings = findViewById(R.id.legal_settings);
		signatureSettings = findViewById(R.id.signature_settings);
		helpReplaySettings = findViewById(R.id.help_replay_settings);
		privacySettings = findViewById(R.id.privacy_settings);

		saveButton = findViewById(R.id.btn_save);
		cancelButton = findViewById(R.id.btn_cancel);
		restoreButton = findViewById(R.id.btn_restore);
		validateButton = findViewById(R.id.btn_validate);

		// Must run after every view lookup above and before expandSection, which needs the toggles
		// created here.
		bindListeners();

		loadSubscriptions();

		// Zero passes this check but matches no case in expandSection, so it has no effect.
		if(openType>-1) {
			expandSection(openType);
		}
		return true;
	}

	protected void restoreDefaultLegal() {
		if(Logger.enabled) Logger.debug("Subscription", "restoreDefaultLegal");
		String defaultLegal = getResources().getString(R.string.legal_msg_default);

		// Saves the default legal record right away, without the Save button. Edits in the other
		// fields stay only in the views until Save is pressed.
		appGlobals.getSubscriptionsTable().saveSubscriptionData(new SubscriptionData(4, -1, defaultLegal));
		legalMsg.setText(R.string.legal_msg_default);
	}

	protected void saveSubscriptions() {
		if(Logger.enabled) Logger.debug("Subscription", "save");

		// All seven records are written on every save, including fields left empty. Message-only
		// types use the three-argument constructor and keyword types use the four-argument one.
		ArrayList<SubscriptionData> conditions = new ArrayList<SubscriptionData>();
		conditions.add(new SubscriptionData(1, -1, optOutMsg.getText().toString()));
		conditions.add(new SubscriptionData(2, -1, optOutReplayKeywords.getText().toString(), optOutReplayMsg.getText().toString()));
		conditions.add(new SubscriptionData(3, -1, optInKeywords.getText().toString(), optInMsg.getText().toString()));

		conditions.add(new SubscriptionData(4, -1, legalMsg.getText().toString()));

		conditions.add(new SubscriptionData(5, -1, signatureMsg.getText().toString()));
		conditions.add(new SubscriptionData(6, -1, helpReplayKeywords.getText().toString(), helpReplayMsg.getText().toString()));
		// The privacy link goes into the keywords slot, mirroring how loadSubscriptions reads type
		// 7.
		conditions.add(new SubscriptionData(7, -1, privacyLink.getText().toString(), privacyMsg.getText().toString()));
		appGlobals.getSubscriptionsTable().saveSubscriptions(conditions);

		// The screen closes straight after writing, with no check on the saved content.
		finish();
	}

	protected void validateLink() {
		if(Logger.enabled) Logger.debug("Subscription", "validateLink");

		String link = privacyLink.getText().toString();
		// An empty link only shows the error dialog and leaves the field as it is.
		if(TextUtils.isEmpty(link)) {
			showCloseDialog(52, R.string.error, R.string.empty_pp_link);

		} else if(!link.startsWith("http://") && !link.startsWith("https://")) {
			showCloseDialog(53, R.string.error, R.string.wrong_pp_link);
			privacyLink.setText(R.string.link_start);
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(browserIntent);
		}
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
