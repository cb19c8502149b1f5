/*
 * Shows the settings screen from R.xml.preferences and keeps the dark-mode entry in sync. The
 * entry's summary mirrors the selected value, and a change reapplies the theme through the
 * application. The fragment listens on the application's preferences from onCreatePreferences
 * until onDestroy. Preference storage is switched to device-protected storage before the screen is
 * inflated.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

  PreferenceScreen preferenceScreen;
  ListPreference darkModePreference;
  protected SharedPreferences preferences;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    Logger.debug("SettingsFragment", "onCreatePreferences rootKey=" + rootKey);
    // This must come before setPreferencesFromResource so that the inflated preferences read and
    // write device-protected storage, which is available before the user unlocks the device.
    getPreferenceManager().setStorageDeviceProtected();
    setPreferencesFromResource(R.xml.preferences, rootKey);

    preferences = CallsAutoresponderApplication.getAppPreferences(getContext());
    preferenceScreen = findPreference("preferenceScreen");
    darkModePreference = findPreference("dark_mode_key");
    updateThemeSummary();

    // The listener is registered only after the first summary is set and is removed in onDestroy,
    // so changes are not delivered to a destroyed fragment.
    preferences.registerOnSharedPreferenceChangeListener(SettingsFragment.this);

  }

  @Override
  public void onDestroy() {
    preferences.unregisterOnSharedPreferenceChangeListener(SettingsFragment.this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences workingPreferences, String key) {
    Logger.debug("SettingsFragment", "onSharedPreferenceChanged key=" + key);

    // Only dark_mode_key triggers work; every other key is just logged.
    if ("dark_mode_key".equals(key) && darkModePreference != null) {
      Logger.debug("####", "Theme is " + darkModePreference.getKey() + " - " + darkModePreference.getValue());
      updateThemeSummary();
      CallsAutoresponderApplication.applyDarkMode(getContext());
    }
  }

  private void updateThemeSummary() {
    if (darkModePreference != null) {
      String darkMode = darkModePreference.getValue();
      String summary = getResources().getString(R.string.display_theme_system_default_summary);
      // "1" selects the light summary and "2" the dark one. Any other value keeps the
      // system-default summary.
      if (darkMode.equals("1"))
        summary = getResources().getString(R.string.display_theme_light_summary);
      else if (darkMode.equals("2"))
        summary = getResources().getString(R.string.display_theme_dark_summary);

      darkModePreference.setSummary(summary);

    }
  }

}
