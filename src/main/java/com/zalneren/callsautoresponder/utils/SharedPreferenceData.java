/*
 * Holds one profile's responder settings as a serializable snapshot that cannot change after it is
 * built. The constructor reads each value from the app's shared preferences under keys built by
 * profilePrefix, so a snapshot and saveToPreferences must get the same profile id to reach the
 * same keys. saveToPreferences writes the filtering, text-to-speech, ringer, vibration and
 * group-reply values back through one editor. applySmsLimits copies the SMS limit fields into the
 * SettingsHandler store and then re-initialises CustomSmsUsageMonitor. Because every field is
 * final, reflecting a changed setting needs a new instance built from preferences.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;
import sms.CustomSmsUsageMonitor;

import logging.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedPreferenceData implements Serializable {
	/**
	 * Fixed so that serialized snapshots stay readable after the class is recompiled; changing it
	 * makes streams written earlier fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -8560599241216375571L;
	public final boolean onlyContacts;
	public final boolean onlyNonContacts;
	public final boolean ignoreLongNumbers;
	public final boolean ignoreShortNumbers;
	public final boolean onlyPersonalized;
	/**
	 * Digit-count limits that go with ignoreShortNumbers and ignoreLongNumbers; they are stored as
	 * strings in preferences and default to 7 and 15.
	 */
	public final int shortNumberLength;
	public final int longNumberLength;
	public final boolean readOutIncoming;
	public final boolean vibrateOff;
	public final boolean ringerOff;
	public final boolean turnOffRinger;
	public final boolean ttsOnlyNoRespond;
	/**
	 * Stored in preferences as an int, so this float only ever holds whole numbers: 2 is read as
	 * 2.0f and written back as 2 by saveToPreferences.
	 */
	public final float speechRate;
	/**
	 * Kept in preferences as a string and parsed to an int; defaults to 0.
	 */
	public final int respondAfter;
	public final boolean respondToSmsGroup;
	public final boolean respondToWhatsappGroup;
	public final boolean respondToWhatsappBusinessGroup;
	public final boolean respondToFacebookGroup;
	public final boolean respondToFacebookTitle;
	public final boolean respondToViberGroup;
	public final boolean respondToSignalGroup;
	public final boolean respondOnce;
	public final boolean respondEvenCallAnswered;

	public final boolean notRespondToEmergency;

	public final String replyNumber;

	public final boolean dontRespondToEmailBySms;

	/**
	 * The SMS limit values stay as raw preference strings and are parsed only in applySmsLimits,
	 * where text that does not parse becomes 0.
	 */
	public final boolean hasSmsLimit;
	public final String smsLimitUnit;
	public final String smsLimitCount;
	public final boolean hasSmsWaitTime;
	public final String smsMinWaitTime;
	public final boolean hasSmsResponderMaxWaitTime;
	public final String smsResponderMaxWaitTime;
	public final boolean hasDualSim;

	public SharedPreferenceData(Context context, int profileId) {
		SharedPreferences sharedPref = CallsAutoresponderApplication.getAppPreferences(context);
		// Computed once so that every key below uses the same profile namespace; for profile 3
		// without keywords, the first key becomes profile3_respond_once_key.
		String profilePrefix = profilePrefix(context, profileId);

		this.respondOnce = sharedPref.getBoolean(profilePrefix + "respond_once_key", false);
		this.respondToSmsGroup = sharedPref.getBoolean(profilePrefix + "respond_to_sms_group_key", false);
		this.respondToWhatsappGroup = sharedPref.getBoolean(profilePrefix + "respond_to_whatsapp_group_key", false);
		this.respondToWhatsappBusinessGroup = sharedPref.getBoolean(profilePrefix + "respond_to_whatsappbusiness_group_key", false);
		this.respondToFacebookGroup = sharedPref.getBoolean(profilePrefix + "respond_to_facebook_group_key", false);
		this.respondToFacebookTitle = sharedPref.getBoolean(profilePrefix + "respond_to_facebook_title_key", false);
		this.dontRespondToEmailBySms = sharedPref.getBoolean(profilePrefix + "not_respond_to_email_by_sms", false);
		this.onlyPersonalized = sharedPref.getBoolean(profilePrefix + "respond_to_personilized_list_key", false);
		// Integer.parseInt has no fallback here. A stored string that is not a plain integer makes
		// the whole constructor throw NumberFormatException, and the same holds for the two length
		// values below.
		this.respondAfter = Integer.parseInt(sharedPref.getString(profilePrefix + "respond_after_key", "0"));
		this.onlyContacts = sharedPref.getBoolean(profilePrefix + "respond_to_contacts_only_key", false);
		this.onlyNonContacts = sharedPref.getBoolean(profilePrefix + "respond_to_noncontacts_only_key", false);
		// Both ignore flags default to true, unlike most flags here, as does turnOffRinger; a
		// profile that never stored them gets these as true.
		this.ignoreShortNumbers = sharedPref.getBoolean(profilePrefix + "ignore_short_numbers_key", true);
		this.ignoreLongNumbers = sharedPref.getBoolean(profilePrefix + "ignore_long_numbers_key", true);
		String shorterDigitsStr = sharedPref.getString(profilePrefix + "short_number_length_key", "7");
		String longerDigitsStr = sharedPref.getString(profilePrefix + "long_number_length_key", "15");
		this.shortNumberLength = Integer.parseInt(shorterDigitsStr);
		this.longNumberLength = Integer.parseInt(longerDigitsStr);
		this.readOutIncoming = sharedPref.getBoolean(profilePrefix + "read_out_key", false);

		this.ttsOnlyNoRespond = sharedPref.getBoolean(profilePrefix + "tts_only_no_reepond_key", false);
		// Read with getInt, so a value stored under this key as another type makes
		// SharedPreferences throw ClassCastException.
		this.speechRate = sharedPref.getInt(profilePrefix + "tts_spead_key", 2);
		this.vibrateOff = sharedPref.getBoolean(profilePrefix + "turn_off_vibration_key", false);
		this.turnOffRinger = sharedPref.getBoolean(profilePrefix + "turn_off_ringer_key", true);
		this.replyNumber = sharedPref.getString(profilePrefix + "sms_reply_number_key", "");
		this.ringerOff = sharedPref.getBoolean(profilePrefix + "ringer_off_key", false);
		this.respondEvenCallAnswered = sharedPref.getBoolean(profilePrefix + "respond_even_call_answerd_key", false);
		this.notRespondToEmergency = sharedPref.getBoolean(profilePrefix + "not_respond_to_emergency_list_key", false);
		this.hasSmsLimit = sharedPref.getBoolean(profilePrefix + "has_sms_limit_key", false);
		this.smsLimitUnit = sharedPref.getString(profilePrefix + "sms_limit_unit_key", "");

		this.respondToViberGroup = sharedPref.getBoolean(profilePrefix + "respond_to_viber_group_key", false);
		this.respondToSignalGroup = sharedPref.getBoolean(profilePrefix + "respond_to_signal_group_key", false);

		this.smsLimitCount = sharedPref.getString(profilePrefix + "sms_limit_count_key", "0");
		this.hasSmsWaitTime = sharedPref.getBoolean(profilePrefix + "has_sms_wait_time_key", false);
		this.smsMinWaitTime = sharedPref.getString(profilePrefix + "sms_min_wait_time_key", "0");
		this.hasSmsResponderMaxWaitTime = sharedPref.getBoolean(profilePrefix + "has_sms_responder_max_wait_time_key", false);
		this.smsResponderMaxWaitTime = sharedPref.getString(profilePrefix + "sms_responder_max_wait_time_key", "0");
		this.hasDualSim = sharedPref.getBoolean(profilePrefix + "has_dual_sim_key", false);
	}

	/**
	 * Returns an empty prefix when AppConfig.hasKeywords is true, so all profiles then share
	 * unprefixed keys. Otherwise profile 5 maps to profile5_, and any negative id such as -1 also
	 * maps to the empty prefix; the int ids from callers widen to long.
	 */
	public static String profilePrefix(Context context, long profileId) {
		if (AppConfig.hasKeywords(context))
			return "";
		return (profileId >= 0) ? "profile" + profileId + "_" : "";
	}

	/**
	 * Only logs. defaultReadObject restores the final fields straight from the stream without
	 * running the constructor, so no preferences are read on deserialization.
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		Logger.debug("SharedPreferenceData", "readObject");
		//always perform the default de-serialization first
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		Logger.debug("SharedPreferenceData", "writeObject");
		//perform the default serialization for all non-transient, non-static fields
		aOutputStream.defaultWriteObject();
	}


	/**
	 * Puts all keys into a single editor and commits them with apply(), so they land together and
	 * the disk write runs asynchronously. Numbers go back as strings wherever the constructor
	 * reads strings, which keeps the round trip parseable.
	 */
	public void saveToPreferences(Context baseContext, int profileId) {
		SharedPreferences sharedPref = CallsAutoresponderApplication.getAppPreferences(baseContext);
		SharedPreferences.Editor editor = sharedPref.edit();

		String profilePrefix = profilePrefix(baseContext, profileId);

		editor.putBoolean(profilePrefix + "respond_once_key", respondOnce);
		editor.putBoolean(profilePrefix + "respond_to_sms_group_key", respondToSmsGroup);
		editor.putBoolean(profilePrefix + "respond_to_whatsapp_group_key", respondToWhatsappGroup);
		editor.putBoolean(profilePrefix + "respond_to_whatsappbusiness_group_key", respondToWhatsappBusinessGroup);
		editor.putBoolean(profilePrefix + "respond_to_facebook_group_key", respondToFacebookGroup);
		editor.putBoolean(profilePrefix + "respond_to_facebook_title_key", respondToFacebookTitle);
		editor.putBoolean(profilePrefix + "not_respond_to_email_by_sms", dontRespondToEmailBySms);
		editor.putBoolean(profilePrefix + "respond_to_personilized_list_key", onlyPersonalized);
		editor.putString(profilePrefix + "respond_after_key", String.valueOf(respondAfter));
		editor.putBoolean(profilePrefix + "respond_to_contacts_only_key", onlyContacts);
		editor.putBoolean(profilePrefix + "respond_to_noncontacts_only_key", onlyNonContacts);
		editor.putBoolean(profilePrefix + "ignore_short_numbers_key", ignoreShortNumbers);
		editor.putBoolean(profilePrefix + "ignore_long_numbers_key", ignoreLongNumbers);
		editor.putString(profilePrefix + "short_number_length_key", String.valueOf(shortNumberLength));
		editor.putString(profilePrefix + "long_number_length_key", String.valueOf(longNumberLength));
		editor.putBoolean(profilePrefix + "read_out_key", readOutIncoming);
		editor.putBoolean(profilePrefix + "tts_only_no_reepond_key", ttsOnlyNoRespond);
		// Cast back to int because the constructor reads this key with getInt.
		editor.putInt(profilePrefix + "tts_spead_key", (int) speechRate);
		editor.putBoolean(profilePrefix + "turn_off_vibration_key", vibrateOff);
		editor.putBoolean(profilePrefix + "turn_off_ringer_key", turnOffRinger);
		editor.putBoolean(profilePrefix + "respond_to_viber_group_key", respondToViberGroup);
		editor.putBoolean(profilePrefix + "respond_to_signal_group_key", respondToSignalGroup);

		editor.apply();
	}

	/**
	 * Hands this profile's SMS limits to the sending side, which reads them from the app settings:
	 * the count per hour or day, the minimum wait between SMS (seconds) and the longest a reply may
	 * wait (minutes).
	 */
	public void applySmsLimits(Context context) {
		// Each value is converted before it is saved: counts go through the lenient parseInt
		// below, and the unit becomes a period in milliseconds.
		SettingsHandler settings = SettingsHandler.getInstance(context);
		settings.saveBoolean("has_sms_limit", hasSmsLimit, false);
		settings.saveInt("sms_limit", parseInt(smsLimitCount), false);
		// Only the exact string "day" selects a day; the empty default and any other text give one
		// hour.
		settings.saveLong("sms_limit_period", "day".equals(smsLimitUnit) ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS, false);
		settings.saveBoolean("has_sms_wait_time", hasSmsWaitTime, false);
		settings.saveInt("sms_min_period", parseInt(smsMinWaitTime), false);
		settings.saveBoolean("has_sms_responder_max_wait_time", hasSmsResponderMaxWaitTime, false);
		settings.saveInt("sms_resp_max_period", parseInt(smsResponderMaxWaitTime), true);
		// Runs last, after every limit has been saved, so the monitor initialises against the
		// complete new set of values.
		CustomSmsUsageMonitor.getInstance(context).initSettings();
	}

	/**
	 * Lenient parse that trims whitespace and returns 0 for null or non-numeric text: " 12 " gives
	 * 12 and "abc" gives 0. Catching Exception also covers the NullPointerException that trim
	 * throws on null.
	 */
	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		// Log summary of a subset of the fields. Several labels differ from the field names
		// (onceInMin is respondAfter, needSilent is turnOffRinger, replayFromNumber is
		// replyNumber), so search logs by these labels.
		return "onlyOnce=" + respondOnce + " respondToSmsMmsGroup=" + respondToSmsGroup + " respondToWhatsappGroup=" + respondToWhatsappGroup + " respondToWhatsappBusinessGroup=" + respondToWhatsappBusinessGroup + " respondToFacebookGroup=" + respondToFacebookGroup + " respondToViberGroup=" + respondToViberGroup + " respondToSignalGroup=" + respondToSignalGroup + " respondToFacebookTitle=" + respondToFacebookTitle + " dontRespondToEmailBySms=" + dontRespondToEmailBySms +

				" onlyPersonilized=" + onlyPersonalized + " onceInMin=" + respondAfter + " onlyContacts=" + onlyContacts + " onlyNonContacts=" + onlyNonContacts + " ignoreShortNumbers=" + ignoreShortNumbers + " ignoreLongNumbers=" + ignoreLongNumbers + " shorterDigits=" + shortNumberLength + " longerDigits=" + longNumberLength +

				" readIncomingMessage=" + readOutIncoming + " ttsOnlyNoRespond=" + ttsOnlyNoRespond + " speechRate=" + speechRate +

				" needVibrateOff=" + vibrateOff + " needSilent=" + turnOffRinger + " replayFromNumber=" + replyNumber;
	}
}
