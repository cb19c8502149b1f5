/*
 * Hosts a ProfileSettingsFragment below a toolbar, handing it the preference root key and showing
 * the two title strings taken from the launching intent. onCreate reads the extras first, builds
 * the toolbar, and adds the fragment only on a fresh start. The toolbar's up arrow finishes the
 * activity.
 */
package com.zalneren.callsautoresponder.screen

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.ui.ProfileSettingsFragment
import com.zalneren.web.keywordsmsautoreply.R
import logging.Logger

class ProfileSettings : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val intent = intent
		// Passed on to the fragment's arguments under this same key; a missing extra gives null.
		val prefKey = intent.getStringExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT")
		val title = intent.getStringExtra("toolbar_title")
		val subTitle = intent.getStringExtra("toolbar_title2")

		Logger.log("ProfileSettings", "onCreate prefKey=$prefKey")

		setContentView(R.layout.profile_settings_container)
		setupToolbar(title, subTitle)

		// On recreation the fragment manager restores the earlier fragment, so this check keeps it
		// from being replaced by a fresh instance.
		if (savedInstanceState == null) {
			val fragment: Fragment = ProfileSettingsFragment()
			val args = Bundle()
			args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", prefKey)
			fragment.arguments = args
			supportFragmentManager.beginTransaction()
				.replace(R.id.settings_container, fragment)
				.commit()
		}
	}

	private fun setupToolbar(title: String?, subTitle: String?) {
		// If the layout has no toolbar, no action bar is set and the title and up button are
		// skipped.
		val toolbar = findViewById<Toolbar?>(R.id.toolbar) ?: return
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		// A null title is joined as the text "null" after the resource title.
		actionBar?.setTitle(resources.getString(R.string.profile_settings_title) + " " + title)
		actionBar?.setSubtitle(subTitle)
		if (supportActionBar != null) {
			supportActionBar!!.setDisplayHomeAsUpEnabled(true)
			supportActionBar!!.setHomeButtonEnabled(true)
			val drawable = toolbar.navigationIcon
			drawable?.setTint(resources.getColor(R.color.white))

		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// This is the up arrow enabled in setupToolbar.
		if (item.itemId == android.R.id.home) {
			finish()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	companion object
}
