/*
 * Lets the user pick an app language from AppConfig's list, showing a localized name for each code
 * and passing the choice to CallsAutoresponderApplication.setLanguage. initialize reads the
 * current code from the app's SharedPreferences under language_key, falling back to en, and uses
 * it as the default value. With one language or none the preference is hidden and no entries are
 * set.
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;

import logging.Logger;

public class LanguageListPreference extends ListPreference {
    private SharedPreferences preferences = null;
    private String[] languages = null;

    public LanguageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    public LanguageListPreference(Context context) {
        super(context);
        initialize(context);
    }
    
    /**
     * Maps the four known codes en, fr, de and ru to name resources; any other code yields 0.
     */
    private int getLanguageNameResId(String language) {
        int languageNameResId = 0;
        if ("en".equals(language)) {
            languageNameResId = R.string.lang_name_en;
        } else if ("fr".equals(language)) {
            languageNameResId = R.string.lang_name_fr;
        } else if ("de".equals(language)) {
            languageNameResId = R.string.lang_name_de;
        } else if ("ru".equals(language)) {
            languageNameResId = R.string.lang_name_ru;
        } 
        return languageNameResId;
    }
    private String[] getLanguageNames(Context context) {
        String[] result = new String[languages.length];
        for (int i=0; i<languages.length; i++) {
            int languageNameResId = getLanguageNameResId(languages[i]);
            // A 0 id counts as no resource, so an unknown code gets an empty label while the code
            // itself still appears among the entry values.
            String name = languageNameResId>0 
                          ? context.getResources().getString(languageNameResId)
                          : "";
            result[i] = name;
        }
        return result;
    }
    private void initialize(Context context) {
        languages = AppConfig.getLanguages();
        preferences = CallsAutoresponderApplication.getAppPreferences(context);
        String value = preferences.getString("language_key", "en");
        Logger.info("LanguageListPreference", "initialization value="+value);
        
        // e.g. a list holding only en hides the preference, as there is nothing to choose.
        if (languages.length <= 1) {
            setVisible(false);
        } else {
            setEntries(getLanguageNames(context));
            setEntryValues(languages);
            setDefaultValue(value);
        }
    }
    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        String chosenLanguage = getValue();
        // Each change notification reapplies the current value as the app language.
        CallsAutoresponderApplication.setLanguage(chosenLanguage);
    }
    @Override
    public CharSequence getSummary() {
        CharSequence summary    = super.getSummary();
        String       value      = getValue();
        summary.toString().replace("%s", value);
        return summary;
    }
}
