/*
 * Offers the statuses of type 1 as choices for the default profile status, and writes each chosen
 * id back through the profile DAO. initialize builds two parallel arrays from one status list,
 * with names as entries and ids as entry values, or hides the preference when AppConfig reports no
 * default status. notifyChanged then saves the current value, and getSummary puts it in place of
 * %s.
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.zalneren.callsautoresponder.data.Status;

import java.util.ArrayList;

import app.billing.model.AppConfig;

import app.db.DbHandler;

import logging.Logger;

public class DefaultStatusListPreferences extends ListPreference {
    private ArrayList<Status> statuses = null;
    private DbHandler dbHandler = null;
    
    public DefaultStatusListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    public DefaultStatusListPreferences(Context context) {
        super(context);
        initialize(context);
    }
    
    /**
     * Index i of this array and of getStatusTexts refers to the same status, which is how
     * ListPreference pairs a shown name with its stored id.
     */
    private String[] getStatusIds(ArrayList<Status> statuses) {
        String [] result = new String [statuses.size()]; 
        for (int i = 0; i < statuses.size(); i++) {
            result[i] = String.valueOf(statuses.get(i).getId());
        }
        return result;
    }
    private String[] getStatusTexts(ArrayList<Status> statuses) {
        String [] result = new String [statuses.size()]; 
        for (int i = 0; i < statuses.size(); i++) {
            result[i] = statuses.get(i).getName();
        }
        return result;
    }
    private void initialize(Context context) {
        dbHandler = DbHandler.getInstance(context);
        
        boolean defaultStatusAvail = AppConfig.hasDefaultStatus(context);
        Logger.log("DefaultStatusListPreferences", "initialization hasDefaultStatus="+defaultStatusAvail);
        if (defaultStatusAvail) {
            statuses = dbHandler.getStatusDao().getStatusesByType(1);
            // The returned id becomes the initially selected value, e.g. 5 selects the entry whose
            // value is "5".
            int profileId = dbHandler.getProfileDao().getDefaultProfileStatusId();
            String[] statusTexts = getStatusTexts(statuses);
            String[] statusIds = getStatusIds(statuses);
            setEntries(statusTexts);
            setEntryValues(statusIds);
            setDefaultValue(String.valueOf(profileId));
            
            // Entries are set only on this branch, so a hidden preference has none.
            setVisible(true);
        } else {
            setVisible(false);
        }
    }
    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        // Runs after every change notification, so the database follows the selection; getValue
        // must hold a decimal id or Integer.valueOf throws.
        saveDefaultStatus();
    }
    @Override
    public CharSequence getSummary() {
      CharSequence summary           = super.getSummary();
      String              value      = getValue();
      // The raw id, not the status name, replaces %s.
      return summary.toString().replace("%s", value);
    }
    private void saveDefaultStatus() {
        String chosenStatusId = getValue();
        dbHandler.getProfileDao().setDefaultProfileStatus(Integer.valueOf(chosenStatusId));
    }
}
