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
        preferences = CallsAutoresponderApplication.getPreferences(context);
        // The fallback is the first element of T0(), or "" when T0() is null or empty.
        String defVal = (T0()==null || T0().length <= 0) ? "" : T0()[0].toString(); 
        // getString returns defVal only when nothing is stored under the key from o().
        String value = preferences.getString(this.o(), defVal);
        Logger.info("StringListPreference", "initialization value="+value);
        m0(value);
    }
    @Override
    public CharSequence z() {
      CharSequence summary    = super.z();
      String       value      = U0();
      String       formatted  = summary.toString().replace("%s", value);
      return formatted;
    }
}
