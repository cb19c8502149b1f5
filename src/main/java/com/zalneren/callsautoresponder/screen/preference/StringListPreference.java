package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import logging.Logger;

public class StringListPreference extends ListPreference {
    private SharedPreferences preferences = null;

    public StringListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadValue(context);
    }
    private void loadValue(Context context) {
        preferences = CallsAutoresponderApplication.getAppPreferences(context);
        // The fallback is the first element of getEntryValues(), or "" when getEntryValues() is null or empty.
        String defVal = (getEntryValues()==null || getEntryValues().length <= 0) ? "" : getEntryValues()[0].toString(); 
        // getString returns defVal only when nothing is stored under the key from getKey().
        String value = preferences.getString(this.getKey(), defVal);
        Logger.info("StringListPreference", "initialization value="+value);
        setDefaultValue(value);
    }
    @Override
    public CharSequence getSummary() {
      CharSequence summary    = super.getSummary();
      String       value      = getValue();
      String       formatted  = summary.toString().replace("%s", value);
      return formatted;
    }
}
