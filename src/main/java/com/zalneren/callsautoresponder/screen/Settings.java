package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.web.keywordsmsautoreply.R;

import app.ui.SettingsFragment;

/**
 * The app settings (R.xml.preferences in app.ui.SettingsFragment). It is also the language
 * choice that CallsAutoresponderApplication.openLanguageSelection opens while no language is set;
 * the Home button then leads to the main screen.
 */
public class Settings extends BaseActivity {

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.settings);
		initToolBarDefault(R.string.settings_title, R.drawable.ic_home_white, false);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new SettingsFragment())
					.commit();
		}
		return false;
	}
}
