/*
 * Runs the responder's profile life cycle and decides which calls and messages get an automatic
 * reply. The public static entry points turn user actions, Bluetooth events, calls, SMS and MMS
 * into intents, and runJob delivers them to StatusHandler or StatusHandlerJob; an instance built
 * with a Context then carries each intent out through handleIntent. Profile state lives in
 * DbHandler: the current working profile id, per-profile active and working-now flags, and a table
 * of active start/end times that isRefreshNeeded compares with the clock to decide when
 * refreshAllProfiles must rebuild everything. Start and end moments are armed as AlarmManager
 * broadcasts to AlarmReceiver, and replies are checked against a history table (KeyToTimeTable)
 * and per-profile settings before a sending row is written. A static LastCallState, mirrored in
 * preferences, drops repeats of the same event within 20 seconds before any intent is sent.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import com.android.mms.util.MmsUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.MmsContentProvider;
import com.zalneren.callsautoresponder.mms.MmsReceiver;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.service.AlarmNotificationService;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;
import com.zalneren.web.keywordsmsautoreply.R;

import app.util.ScheduleUtils;

import logging.Logger;

import app.notification.MessageInfo;
import app.notification.NotificationHandler;
import app.notification.ResponseHandler;

import app.billing.model.ActiveProfileTimes;
import app.billing.model.AppConfig;
import app.billing.model.KeywordBillingData;
import app.billing.model.PlaceholderReplacer;
import app.billing.model.SettingsHandler;

import app.db.ContactsHandler;
import app.db.DbHandler;
import app.db.KeyToTimeTable;
import v4.SendingDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers start, stop and refresh profiles, decide whether an incoming call or message gets
 * an automatic reply, and drop duplicate events. Instance methods handle the intents runJob
 * dispatches and need the constructor's context and stores. DbHandler.getCurrentWorkingProfileId()
 * gives the id of the working responder profile, -1 meaning none.
 */
public class StatusHandlerUtils {

    /**
     * The single listener that notifyUser reports to; setListener replaces any earlier one, so
     * only one can be registered at a time.
     */
    private static StatusMessageListener listener;
    /**
     * In-memory copy of the last accepted call or message event used by isDuplicateAction; it
     * starts null in a new process and is then loaded from preferences by the
     * LastCallState(Context) constructor.
     */
    private static LastCallState lastState;

    /**
     * Kinds of phone event that respondToPhone passes to mustRespond; isCallTypeAllowed maps each
     * one to the status flag that must be on.
     */
    private enum CallType {
        SMS,
        MISSED_CALL,
        ANSWERD_CALL
    }

    /**
     * Tally built by countTimeRanges over the active start/end times rows; isRefreshNeeded and
     * isRefreshKeywordsNeeded read it to decide whether profiles must be recomputed.
     */
    private static class TimeRangeCounts {
        int inPast = 0;
        int inPresent = 0;
        int inFuture = 0;
        /**
         * Counts only rows that are also counted in inPast and flagged as repeating; besides
         * countTimeRanges, only toString reads it.
         */
        int repeated = 0;
        /**
         * Ids of the rows whose window contains now, in row order; isIdEquals later compares them
         * with the working profiles.
         */
        ArrayList<Integer> presentProfileIds = new ArrayList<>();

        @Override
        public String toString() {
            return "in_the_present=" + inPresent
                    + " in_the_past=" + inPast
                    + " in_the_future=" + inFuture
                    + " is_repeated=" + repeated;
        }
    }

    /**
     * Set once by initServices; the instance methods (handleIntent and the on*Action handlers)
     * read profiles, history and sending rows through profileStore.
     */
    private DbHandler profileStore;
    private Context context;

    private NotificationHandler notificationManager;
    private ContactsHandler contactManager;

    /**
     * Matches a display name followed by a bracketed count of one to three digits, such as "Home
     * (12)"; group 1 is the text before the bracket.
     */
    private static final Pattern phoneNameWithCodePattern = Pattern.compile("(.+)\\(\\d?\\d?\\d\\)");
    public static Object lock = new Object();

    /**
     * An instance is only needed for handleIntent and the handlers it calls; the static methods
     * work without one.
     */
    public StatusHandlerUtils(Context context) {
        initServices(context);
    }

    /**
     * Undoes the ringer change made by setRingerAndVibrationByProfile, and only when the profile's
     * settings asked for one, so a profile that never silenced the ringer leaves the current
     * ringer mode alone. WhatsApp-only mode never touches the ringer.
     */
    private static void restoreRingerAndVibration(Context context, SharedPreferenceData settData) {
        if (AppConfig.isWhatsappOnlyResponder(context)) {
            Logger.log("StatusHandlerUtils", "restoreRingerAndVibration return. This is whatsapp replay only");
            return;
        }

        Logger.log("StatusHandlerUtils", "restoreRingerAndVibration");
        if (isRingerChangeNeeded(settData.turnOffRinger, settData.vibrateOff)) {
            RingerManager ringerManager = RingerManager.getInstance(context);
            ringerManager.restoreRinger();
        }
    }

    /**
     * Applies the ringer change asked for by the given profile's settings through RingerManager;
     * restoreRingerAndVibration is the matching undo and tests the same condition, so a set and
     * its restore stay paired.
     */
    private static void setRingerAndVibrationByProfile(Context context, SharedPreferenceData settData) {
        if (AppConfig.isWhatsappOnlyResponder(context)) {
            Logger.log("StatusHandlerUtils", "setRingerAndVibrationByProfile return. This is whatsapp replay only");
            return;
        }

        if (isRingerChangeNeeded(settData.turnOffRinger, settData.vibrateOff)) {
            RingerManager ringerManager = RingerManager.getInstance(context);
            ringerManager.setRinger();
        }
    }

    /**
     * Strips a bracketed count from a contact label: "Home (12)" becomes "Home". Because find is
     * used, "Home (12) x" also yields "Home"; strings without such a bracket, and any input that
     * makes the matcher throw, come back unchanged.
     */
    private static String removeUnreadIncomingSmsNumber(String contactNameOrPhoneNumber) {
        try {
            Matcher matcher = phoneNameWithCodePattern.matcher(contactNameOrPhoneNumber);
            if (matcher.find()) {
                String name = matcher.group(1);

                Logger.debug("StatusHandlerUtils", "removeUnreadIncommingSmsNumber extractedName=" + name);

                return name.trim();
            }
        } catch (Exception e) {
            Logger.exception("StatusHandlerUtils", "removeUnreadIncommingSmsNumber from contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " Exception " + e.getMessage(), e);
        }

        return contactNameOrPhoneNumber;
    }

    /**
     * Splits one value that may be a phone number or a contact name into [phone, name]; the half
     * that is not given is whatever ContactsHandler returns for the given half.
     */
    private static String[] getPhoneAndName(Context context, String phoneNumber) {
        boolean isNumber = CallsAutoresponderApplication.isPhoneNumber(phoneNumber);
        String phone = isNumber ? phoneNumber : ContactsHandler.getPhoneByDisplayName(context, phoneNumber);
        String name = isNumber ? ContactsHandler.getDisplayNameByPhoneNumber(context, phoneNumber) : phoneNumber;

        return new String[]{phone, name};
    }

    /**
     * Replaces the cached state and persists it at once, so a restarted process compares against
     * the same last event.
     */
    private static synchronized void setLastState(LastCallState lastCallState) {
        lastState = lastCallState;
        lastState.save();
    }

    /**
     * Builds a user message from a string resource, with the profile's status name in place of
     * "%s". The listener field is copied to a local first, so a clearListener from another thread
     * between the null check and the call cannot cause a null dereference.
     */
    private void notifyUser(int profileId, int messageId) {
        Profile profile = profileStore.getProfile(profileId, false);
        Status status = profile.getStatus();
        String text = context.getString(messageId).replace("%s", status.getName());

        StatusMessageListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onMessage(text);
        }
    }

    /**
     * Registering a new listener silently replaces the previous one.
     */
    public static void setListener(StatusMessageListener statListener) {
        listener = statListener;
    }

    public static void clearListener() {
        listener = null;
    }

    // check time difference (less then 20 sec -> return true and don't send)
    private static synchronized boolean isDuplicateAction(Context context, String action, String phoneNumber, String message) {
        // The state is replaced only when the event is not a duplicate, so the 20-second window
        // runs from the last accepted event. Example: the SMS "hi" from one number is accepted at
        // t=0, dropped at t=15 s, and accepted again at t=25 s, which restarts the window at 25 s.
        Logger.log("StatusHandlerUtils", "isDuplicateAction for action=" + action + " phoneNumber=" + phoneNumber + " lastState=" + lastState + " text=" + message);

        String formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        // After a process restart the static field is empty, so the last event is reloaded from
        // preferences before comparing.
        if (null == lastState) {
            lastState = new LastCallState(context);
        }

        if (lastState != null && Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "lastState.action=" + lastState.action + " lastState.phone=" + lastState.phone);
        }
        long currentTime = System.currentTimeMillis();
        LastCallState testState = new LastCallState(context, action, formattedNumber, message, currentTime);
        // A state cleared by cleanCurrentStatus has a null action and phone, so the first event
        // after that is never treated as a duplicate.
        if (lastState == null || lastState.action == null || lastState.phone == null) {
            setLastState(testState);
            Logger.log("StatusHandlerUtils", "isDuplicateAction false. No lastState");
            return false;
        }

        long timeDifference = currentTime - lastState.time;
        Logger.log("StatusHandlerUtils", "currentTime=" + currentTime + " (" + new Date(currentTime).toString() + ") timeDiff=" + timeDifference);
        // equals compares action, phone and text only; the age of the last event is checked
        // separately here.
        if (lastState.equals(testState) && timeDifference < 20000) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "isDuplicateAction true -> no action");
            }
            return true;
        }

        Logger.log("StatusHandlerUtils", "isDuplicateAction false");
        setLastState(testState);

        return false;
    }

    private void resendProfile(long profileId, int statusId) {

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "resend profileId=" + profileId + " runId=" + statusId);
        }
        SenderService.resendProfileMessages(context, profileId, statusId);
    }

    private void resendSentMessage(int sentId, long profileId) {

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "resend sent_id=" + sentId);
        }
        SenderService.resendSentMessage(context, sentId);
    }

    /**
     * Delivers an intent to StatusHandler. From the background it starts a foreground service (a
     * plain startService below Android O), and on Android 12 and later it falls back to
     * StatusHandlerJob when the system refuses the foreground start; from the foreground it always
     * enqueues the job.
     */
    private static void runJob(boolean appInBackground, Context context, Intent intent) {
        int apiVers = Build.VERSION.SDK_INT;
        Logger.log("StatusHandlerUtils", "runJob appInBackground=" + appInBackground + " sdk=" + apiVers);

        if (appInBackground) {
            // setClass overwrites any component already set, so every background path targets
            // StatusHandler.
            intent.setClass(context, StatusHandler.class);
            // ForegroundServiceStartNotAllowedException exists only from Android 12 (API 31), so
            // the catch is kept inside this version check.
            if (apiVers >= Build.VERSION_CODES.S){
                try {
                    ContextCompat.startForegroundService(context, intent); // Service
                } catch (ForegroundServiceStartNotAllowedException fe) {
                    Logger.log("StatusHandlerUtils", "ForegroundServiceStartNotAllowedException =" + fe.getMessage() + " Try Work");
                    StatusHandlerJob.enqueue(context, intent);
                }
            } else if (apiVers >= Build.VERSION_CODES.O){
                ContextCompat.startForegroundService(context, intent); // Service
            } else {
                context.startService(intent);
            }
        } else {
            // Job
            StatusHandlerJob.enqueue(context, intent);
        }
    }

    /**
     * Starts the profile bound to the connected Bluetooth device by sending ACTION_START_WORKING
     * as a background intent; a result of -1 from getProfileIdByDevice means no profile uses the
     * device, and nothing is sent.
     */
    public static void startByBluetoothActivation(Context context, String deviceName) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        int foundId = dbHandler.getProfileDao().getProfileIdByDevice(deviceName);

        Logger.debug("StatusHandlerUtils", "startByBluetoothActivation found profileId=" + foundId + " for started device=" + deviceName);
        if (foundId > -1) {
            Intent serviceIntent = new Intent(context, StatusHandler.class);
            serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_START_WORKING");
            serviceIntent.putExtra("profile_id", foundId);
            runJob(true, context, serviceIntent);
        }
    }

    /**
     * Only the device name travels in the intent; handleIntent looks the profile up again, and
     * stopWorkActiveProfile stops it only if it is the current working one. Nothing is sent when
     * no profile is working.
     */
    public static void stopWorkingByBluetooth(Context context, String deviceName) {
        int currentProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();
        if (currentProfileId > -1) {
            Intent serviceIntent = new Intent(context, StatusHandler.class);
            serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_STOP_WORKING");
            serviceIntent.putExtra("device_name", deviceName);
            runJob(true, context, serviceIntent);
        }
    }

    /**
     * The message id is narrowed from long to int before its sending row is updated.
     */
    public static synchronized void markSentStatus(Context context, MessageInfo meta) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        dbHandler.getSendingDao().updateStatus((int) meta.getMessageId(), 2, 0);
    }

    /**
     * -1 means no responder profile is working; the callers here treat any value above -1 as a
     * working profile id.
     */
    public static int getCurrentRespProfileId(Context context) {
        int currentRespProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();
        Logger.log("StatusHandlerUtils", "currentRespProfileId " + currentRespProfileId);

        return currentRespProfileId;
    }

    /**
     * Reads the counter that incrementRespondCount raises; it is 0 when it was never saved and
     * after cleanCurrentStatus.
     */
    public static int getRespondCounter(Context context) {
        SettingsHandler mPrefs = SettingsHandler.getInstance(context);

        int respondCounter = mPrefs.getInt("respond_counter", 0);
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "getRespondCounter " + respondCounter);
        }
        return respondCounter;
    }

    // clear the current working profile and other data after last call respond ends
    public static void cleanCurrentStatus(Context context, SettingsHandler mPrefs) {
        // The working id is cleared first, then the end time, the counter and the duplicate state,
        // and finally every row of the history table. Respond-once and time-window records of all
        // profiles are therefore forgotten, not only this profile's.
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "cleanCurrentStatus");
        }
        DbHandler dbHandler = DbHandler.getInstance(context);
        dbHandler.setCurrentWorkingProfileId(-1);
        mPrefs.saveLong("responder_end_time", -1L, false);
        mPrefs.saveInt("respond_counter", 0, true);
        // A state with a null action and phone makes the next isDuplicateAction call accept any
        // event.
        setLastState(new LastCallState(context, null, null, null, 0L));
        dbHandler.getHistoryDao().deleteAll();
    }

    // user start profile
    public static void activateProfile(boolean appInBackground, Context context, int profileId) {
        // Sends ACTION_ON, which handleIntent answers with startProfile and a notification
        // refresh.
        Logger.log("StatusHandlerUtils", "activateProfile profileId=" + profileId + " appInBackground=" + appInBackground);
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_ON");
        serviceIntent.putExtra("profile_id", profileId);
        runJob(appInBackground, context, serviceIntent);
    }

    // use when receiver or statusHandlerService refresh profile
    public static int activateStatusProcess(Context context, Profile profile, int currentRespProfileId, boolean computeTime, boolean resetRingerAndVibration) {
        // Returns -1 when the profile or its status is null or no usable window exists, 2 when the
        // whole window is already over, 1 when the start lies ahead and a start alarm was set, and
        // 0 otherwise. For type 1 or 3 statuses whose window has begun, it also activates the
        // profile; types 1 and 3 get an end alarm in both the 1 and the 0 case.
        int result = -1;

        if (profile == null) {
            Logger.log("StatusHandlerUtils", "activateResponseStatusProcess for NULL profile.");
            return -1;
        }
        Logger.log("StatusHandlerUtils", "activateStatusProcess " + profile.describe() + " refreshTime=" + computeTime + " currentRespProfileId=" + currentRespProfileId);

        long currentTime = System.currentTimeMillis();

        // Settings are read for the current working profile, not for the profile being activated,
        // so the ringer restore below uses the current profile's choices.
        SharedPreferenceData settData = new SharedPreferenceData(context, currentRespProfileId);

        long[] startEndTimes = new long[2];
        startEndTimes[0] = profile.getStartTimeMillis();
        startEndTimes[1] = profile.getEndTimeMillis();
        int activateResult = 0;

        // With computeTime false the profile's stored start and end are used unchanged, which
        // runProfileRepeat relies on after handing the next window to the profile. A sender type
        // of 2 asks ScheduleUtils for the next window after now; a sender type of 1 copies the
        // stored times again.
        if (computeTime) {
            // if this status is repeatable then find next activation time
            if (profile.getSenderType() == 2) {
                startEndTimes = ScheduleUtils.getProfileNextRunTime(profile, currentTime);
            } else if (profile.getSenderType() == 1) {
                startEndTimes = new long[]{profile.getStartTimeMillis(), profile.getEndTimeMillis()};
            }
        }

        Logger.log("StatusHandlerUtils", "activateStatusProcess after fixed time " + profile.describe());
        Logger.log("StatusHandlerUtils", "activateStatusProcess startEndTimes: start=" + startEndTimes[0] + " end=" + startEndTimes[1]);

        Status status = profile.getStatus();
        if (status == null) {
            Logger.error("StatusHandlerUtils", "Cannot activateprofile with NULL status");
            return -1;
        }

        int statusType = status.getType();
        DbHandler dbHandler = DbHandler.getInstance(context);

        // No usable window: both bounds are zero or negative, or start equals end for a type 1 or
        // 3 status. Example: start 0 and end 0 give -1, and so do start and end both 5 000 for a
        // type 3 status.
        if ((startEndTimes[0] <= 0 && startEndTimes[1] <= 0)
                || (startEndTimes[0] == startEndTimes[1] && (statusType == 1 || statusType == 3))) {

            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "No found next run time.");
            }

        } else if (startEndTimes[0] < currentTime && startEndTimes[1] < currentTime) {
            // Both bounds lie before now; refreshProfile answers 2 by trying runProfileRepeat and
            // deactivating the profile when that fails.
            result = 2;
        } else {
            // A start still ahead that ScheduleUtils.isNow does not count as the present is
            // deferred to an alarm; a start already past with an end still ahead falls through to
            // the activate-now branch.
            if (startEndTimes[0] >= currentTime && !ScheduleUtils.isNow(startEndTimes[0], currentTime)) {
                // Activate later
                if (profile.isWorkingNow()) {

                    // A working profile whose next window lies ahead is stopped first: as the
                    // current responder it loses its times row, its working state and its ringer
                    // change, while a type 3 status only has its working flag cleared.
                    if (currentRespProfileId == profile.getId()) {
                        dbHandler.getActiveProfileTimeDao().deleteByProfileId(currentRespProfileId);
                        removeCurrentProfile(context, currentRespProfileId);
                        restoreRingerAndVibration(context, settData);
                    }

                    if (statusType == 3) {
                        dbHandler.getProfileDao().setWorkingNow(profile.getId(), false);
                    }
                }

                // add alarm to start later
                setAlarm(context, profile.getId(), profile.getStatus().getType(), true, startEndTimes[0]);

                // Records the deferred window; the repeat flag is true for sender type 2 or weekly
                // repeats, and countTimeRanges counts such rows in its repeated total once they
                // are past.
                ActiveProfileTimes stats = new ActiveProfileTimes(startEndTimes[0], startEndTimes[1], profile.getId(), profile.getSenderType() == 2 || profile.isRepeatWeekly());
                dbHandler.getActiveProfileTimeDao().insert(stats);
                activateResult = 1;
            } else if (statusType == 1 || statusType == 3) {
                // activateStatusNow returns early when this profile is already the current one,
                // but a times row is still inserted, so isRefreshNeeded sees the window as
                // present.
                activateStatusNow(context, profile, currentRespProfileId, resetRingerAndVibration);

                ActiveProfileTimes stats = new ActiveProfileTimes(startEndTimes[0], startEndTimes[1], profile.getId(), profile.getSenderType() == 2 || profile.isRepeatWeekly());
                dbHandler.getActiveProfileTimeDao().insert(stats);
            }

            // add alarm for finish this profile
            if (statusType == 1 || statusType == 3) {
                // The end alarm uses request code 2000 plus the id; for type 1, setAlarm also
                // stores the end time as responder_end_time.
                setAlarm(context, profile.getId(), statusType, false, startEndTimes[1]);
            }
            // activateResult stays 0 unless the deferred branch set it to 1.
            result = activateResult;
        }

        Logger.log("StatusHandlerUtils", "activateStatusProcess result=" + result);

        return result;
    }

    /**
     * Starts a type 2 (sender) profile; a profile already working is left alone. A start still
     * ahead that ScheduleUtils.isNow does not count as now is armed as an alarm with request code
     * 5000 plus the id. A start in the past, or one isNow accepts, marks the profile working and
     * calls SenderService.startSending right away.
     */
    public static void activateSenderStatusProcess(Context context, Profile profile, long currentTime) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "activateSenderStatusProcess id=" + profile.getId() + " " + profile.getStatus().getName());
        }
        if (profile.isWorkingNow()) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "activateSenderStatusProcess for working profile. Return.");
            }
            return;
        }

        DbHandler dbHandler = DbHandler.getInstance(context);
        // prepareProfile runs before either branch, so the profile is prepared even when only an
        // alarm is set.
        dbHandler.getProfileDao().prepareProfile(profile.getId());

        long time = profile.getStartTimeMillis();

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "activate time=" + new Date(time).toString());
        }
        if (!ScheduleUtils.isNow(time, currentTime) && time >= currentTime) {
            if (time > currentTime) {
                setAlarm(context, profile.getId(), 2, true, time);
            }
        } else {
            // activate at now profile
            dbHandler.getProfileDao().setWorkingNow(profile.getId(), true);
            SenderService.startSending(context, profile.getId(), time);
        }
    }

    // user deactivate profile
    public static void deactivateProfile(Context context, int profileId, boolean interruptAlarm) {

        // Marks the profile inactive and drops its times rows. For the current responder,
        // removeCurrentProfile clears the working state, the counter and the whole history table;
        // for any other profile only its working flag goes, plus its own history rows when
        // keywords are enabled. With interruptAlarm, its three alarms are also cancelled.
        Logger.log("StatusHandlerUtils", "deactivateProfile profileId=" + profileId + " interraptAlarm=" + interruptAlarm);

        DbHandler dbHandler = DbHandler.getInstance(context);

        int currentRespProfileId = dbHandler.getCurrentWorkingProfileId();

        dbHandler.getProfileDao().setActive(profileId, false);
        dbHandler.getActiveProfileTimeDao().deleteByProfileId(profileId);

        //if this is current active - do clean current status
        if (currentRespProfileId == profileId) {
            removeCurrentProfile(context, currentRespProfileId);
            Logger.log("StatusHandlerUtils", "currentRespProfileId == profileId");

        } else {
            dbHandler.getProfileDao().setWorkingNow(profileId, false);
            if (AppConfig.hasKeywords(context)) {
                // delete  keywords data
                dbHandler.getHistoryDao().deleteByProfileId(profileId);
            }
        }

        if (interruptAlarm) {
            cancelAlarms(context, profileId);
        }
    }

    public static void cancelAlarms(Context context, int profileId) {
        // PendingIntent matching ignores extras and compares action, component and request code,
        // so these bare intents cancel the alarms setAlarm armed with extras. Example: profile 7
        // clears request codes 1007, 2007 and 5007.
        Logger.log("StatusHandlerUtils", "interraptAlarmManager");

        // These request codes and the action follow setAlarm's: id+1000 for turn-on, id+2000 for
        // turn-off and id+5000 for a sender start.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.actionStartSendSms);
        PendingIntent pOnIntent = PendingIntent.getBroadcast(context, profileId + 1000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pOffIntent = PendingIntent.getBroadcast(context, profileId + 2000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pSenderIntent = PendingIntent.getBroadcast(context, profileId + 5000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pOnIntent);
        alarms.cancel(pOffIntent);
        alarms.cancel(pSenderIntent);
    }

    /**
     * Arms one broadcast to AlarmReceiver carrying profile_id, turn_on and time; negative times
     * are ignored. The same request code yields the same PendingIntent, with its extras refreshed
     * by FLAG_UPDATE_CURRENT.
     */
    private static void setAlarm(Context context, int profileId, int type, boolean turnOn, long time) {
        Logger.log("StatusHandlerUtils", "setAlarmManager profile_id=" + profileId + " type=" + type + " turn_on=" + turnOn + " time=" + new Date(time).toString());
        if (time < 0) {
            Logger.log("StatusHandlerUtils", "setAlarmManager for time < 0. return.");
            return;
        }

        // Example: profile 7 gets request code 1007 for a type 1 start, 2007 for its end, and 5007
        // for any type 2 alarm whether turnOn is true or false.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(AlarmReceiver.actionStartSendSms);
        alarmIntent.putExtra("profile_id", profileId);
        alarmIntent.putExtra("turn_on", turnOn);
        alarmIntent.putExtra("time", time);

        // request codes: sender 5000+, turn on 1000+, turn off 2000+
        int requestCode = (type == 2 ? 5000 : turnOn ? 1000 : 2000) + profileId;
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "setAlarmManager rqcode " + requestCode);
        }
        AlarmReceiver.scheduleAlarm(context, PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), time);

        // Only a type 1 end time is saved as responder_end_time; cleanCurrentStatus resets it to
        // -1.
        if (type == 1 && !turnOn) {
            SettingsHandler.getInstance(context).saveLong("responder_end_time", time, true);
        }
        Logger.log("StatusHandlerUtils", "setAlarmManager profileId=" + profileId + " turn on is " + turnOn + " time is " + new Date(time).toString());
    }

    // if one profile was deleted, or was activated other profile and we needs to start another profile
    private static synchronized int refreshAllProfiles(Context context, long currentTime, int excludeProfileId, boolean restoreRinger) {
        // Rebuilds the schedule from scratch: every times row is deleted, then each active profile
        // except excludeProfileId and Bluetooth profiles goes through refreshProfile, which writes
        // fresh rows and may change the current working profile. Returns the id of the last type 1
        // profile that refreshProfile reported as started, or -1. Callers passing false for
        // restoreRinger decide the ringer change themselves through restoreRingerOnProfileChange.
        Logger.log("StatusHandlerUtils", "refreshAllProfiles excludeProfileId=" + excludeProfileId);

        DbHandler dbHandler = DbHandler.getInstance(context);

        SettingsHandler mPrefs = SettingsHandler.getInstance(context);
        // The counter is read before the loop because the loop can pass through
        // cleanCurrentStatus, which sets it to 0.
        int currentRespondCounter = mPrefs.getInt("respond_counter", 0);

        int beforeRefreshCurrentProfileID = dbHandler.getCurrentWorkingProfileId();

        // to get correct current profile we must delete times
        dbHandler.getActiveProfileTimeDao().deleteAll();

        boolean started = false;
        int appSwitchProfileId = -1;

        ArrayList<Profile> profiles = dbHandler.getProfileDao().getActiveProfiles(excludeProfileId);
        for (Profile nextProfile : profiles) {
            Logger.log("StatusHandlerUtils", "next active profile=" + nextProfile.describe());

            // Bluetooth profiles are skipped here; startByBluetoothActivation and
            // stopWorkingByBluetooth drive them through device events.
            if (nextProfile.isBluetooth()) {
                continue;
            }
            boolean refreshResult = refreshProfile(context, nextProfile.getId(), currentTime, false);

            // refreshProfile returns true for default and manual profiles and whenever
            // activateStatusProcess returned 0, so with several type 1 profiles the last one in
            // list order becomes appSwitchProfileId.
            if (refreshResult && nextProfile.getStatus().getType() == 1) {
                appSwitchProfileId = nextProfile.getId();
                started = true;
            }
        }

        int afterRefreshCurrentProfileID = dbHandler.getCurrentWorkingProfileId();
        Logger.log("StatusHandlerUtils", "refreshAllProfiles currentProfileIdBeforeRefresh=" + beforeRefreshCurrentProfileID + " currentProfileIdAfterRefresh=" + afterRefreshCurrentProfileID);
        // With the same working profile before and after, the saved counter is written back; when
        // the working profile is gone, the old profile's ringer change is undone if restoreRinger
        // is set.
        if (beforeRefreshCurrentProfileID == afterRefreshCurrentProfileID) {
            // reset respond counter
            mPrefs.saveInt("respond_counter", currentRespondCounter, true);
        } else if (afterRefreshCurrentProfileID == -1
                && beforeRefreshCurrentProfileID != -1 && restoreRinger) {
            restoreRingerAndVibration(context, new SharedPreferenceData(context, beforeRefreshCurrentProfileID));
        }

        // The responder notification is rebuilt from whichever profile is current after the loop.
        // The new settings passed to restoreRingerOnProfileChange are read for that current id.
        if (started) {
            Profile profile = dbHandler.getProfile(afterRefreshCurrentProfileID, false);
            NotificationHandler.getInstance(context).removeResponderNotification();
            if (profile != null) {
                NotificationHandler.getInstance(context).showResponderNotification(profile.getStatus().getName());
            }
            if (restoreRinger) {
                restoreRingerOnProfileChange(context, beforeRefreshCurrentProfileID == -1 ? null : new SharedPreferenceData(context, beforeRefreshCurrentProfileID), new SharedPreferenceData(context, afterRefreshCurrentProfileID));
            }
        }

        Logger.log("StatusHandlerUtils", "refreshAllProfiles end started=" + started);

        // Only one notification refresh runs: the responder one when the responder is enabled,
        // otherwise the keyword one.
        if (AppConfig.isResponderEnabled(context)) {
            refreshApplicationActiveNotification(context);
        } else if (AppConfig.hasKeywords(context)) {
            refreshKeywordNotifications(context);
        }

        return appSwitchProfileId;
    }

    /**
     * The keyword notification is shown while a type 3 profile is working, and it replaces the
     * application-active notification; otherwise it is removed and
     * refreshApplicationActiveNotification decides about the other one.
     */
    public static void refreshKeywordNotifications(Context context) {
        Logger.log("StatusHandlerUtils", "refreshKeywordNotifications");
        // if there is no keyword profile than delete notification
        DbHandler dbHandler = DbHandler.getInstance(context);
        boolean keywordProfileExists = dbHandler.getProfileDao().hasWorkingNowProfile(3);

        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);
        // set keyword notification
        if (keywordProfileExists) {
            notificationHandler.showKeywordNotification();
            notificationHandler.deleteApplicationActiveNotification();
        } else {
            //remove keyword notification
            notificationHandler.removeKeywordNotification();

            refreshApplicationActiveNotification(context);
        }
    }

    /**
     * The application-active notification is shown only while no type 1 profile is working but
     * some active profile is waiting to work; in every other case it is deleted.
     */
    private static void refreshApplicationActiveNotification(Context context) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        boolean responderProfileExists = dbHandler.getProfileDao().hasWorkingNowProfile(1);
        boolean preprofileExists = dbHandler.getProfileDao().hasActiveNotWorkingProfile();

        Logger.log("StatusHandlerUtils", "refreshApplicationActiveNotification hasWorkingNowProfile=" + responderProfileExists + " hasActiveNotWorkingProfile=" + preprofileExists);

        // if there is no sender responder profile than delete notification
        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);
        // set app active notification
        if (!responderProfileExists && preprofileExists) {
            notificationHandler.showApplicationActiveNotification();
        } else {
            notificationHandler.deleteApplicationActiveNotification();
        }
    }

    /**
     * A null context falls back to the application context. Nothing is sent when no profile is
     * working, and the id is captured now, so handleIntent ignores the intent if another profile
     * has become current meanwhile.
     */
    public static void updateStatusForCurrentProfile(boolean appInBackground, Context context, int statusId) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "updateStatusForCurrentProfile statusId=" + statusId);
        }

        if (context == null) {
            context = CallsAutoresponderApplication.getAppContext();
        }

        int currentRespProfileId = getCurrentRespProfileId(context);
        if (currentRespProfileId > -1) {
            Intent serviceIntent = new Intent(context, StatusHandler.class);
            serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE");
            serviceIntent.putExtra("profile_id", currentRespProfileId);
            runJob(appInBackground, context, serviceIntent);
        }
    }

    /**
     * Only type 1 profiles are counted; a null profile leaves the counter as it is.
     */
    public static synchronized void incrementRespondCount(Context context, int profileId) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "incrementRespondCount for profileId=" + profileId);
        }

        DbHandler dbHandler = DbHandler.getInstance(context);
        Profile profile = dbHandler.getProfile(profileId, false);

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "profile=" + profile);
        }

        if (profile != null && profile.getStatus().getType() == 1) {
            SettingsHandler mPrefs = SettingsHandler.getInstance(context);
            int currentRespondCounter = mPrefs.getInt("respond_counter", 0);

            mPrefs.saveInt("respond_counter", ++currentRespondCounter, true);
        }
    }

    /**
     * The counter and widget change only when the sending row's profile id equals the current profile
     * id; rows of other profiles are ignored.
     */
    public static void incrementAndUpdateWidget(Context context, long sentId) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "incrementAndUpdateWidget sendingId=" + sentId);
        }

        int currentRespProfileId = getCurrentRespProfileId(context);
        if (currentRespProfileId > -1) {

            DbHandler dbHandler = DbHandler.getInstance(context);
            int profileId = dbHandler.getProfileIdBySendingId(sentId);

            if (profileId == currentRespProfileId) {
                // increment respond counter
                incrementRespondCount(context, profileId);
                CallsAutoresponderWidget.sendUpdateBroadcast(context);
            }
        }
    }

    public static void refreshAllProfilesAction(boolean appInBackground, Context context) {
        Logger.log("StatusHandlerUtils", "refreshAllProfiles appInBackground=" + appInBackground);
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_REFRESH_ALL");
        // background refreshes (boot, upgrade, new database) also re-arm the lost purchase query alarms
        serviceIntent.putExtra("refresh_query_alarms", appInBackground);
        runJob(appInBackground, context, serviceIntent);
    }

    /**
     * handleIntent answers this action last, by stopping the debug notification and debug logging.
     */
    public static void turnOffDebug(boolean appInBackground, Context context) {
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("turn_off_debug");
        runJob(appInBackground, context, serviceIntent);
    }

    /**
     * ACTION_SEND_TEST ends in sendTestSms, which creates a new profile from the status before
     * sending.
     */
    public static void sentTest(boolean appInBackground, Context context, int statusId, String phoneNumber) {
        Logger.log("StatusHandlerUtils", "sentTest phoneNumber=" + phoneNumber);
        Intent serviceIntent = new Intent(context, StatusHandler.class);

        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_SEND_TEST");
        serviceIntent.putExtra("phone_number", phoneNumber);
        serviceIntent.putExtra("status_id", statusId);
        runJob(appInBackground, context, serviceIntent);
    }

    /**
     * U+2068 and U+2069 are the Unicode first-strong-isolate and pop-directional-isolate marks;
     * they become spaces and the result is trimmed, so marks at the ends vanish while inner ones
     * turn into plain spaces.
     */
    private static String trimUnicodeSpaces(String s) {
        return s.replace('\u2068', ' ').replace('\u2069', ' ').trim();
    }

    /**
     * Returns [phone, name], both non-null. The phone is phoneNumber when that is a valid number,
     * else nameOrNumber when it looks like one, else a contact lookup by display name; the name is
     * looked up when nameOrNumber is a number and taken as given otherwise. Example: ("", "Home
     * (12)") is trimmed and stripped to "Home", then ContactsHandler is asked for Home's phone,
     * giving [lookup result or "", "Home"].
     */
    private static String[] resolvePhoneAndName(Context context, String phoneNumber, String nameOrNumber) {
        Logger.debug("StatusHandlerUtils", "getPhoneNumberAndContactName phoneNumber=" + phoneNumber + " contactNameOrPhoneNumber=" + nameOrNumber);

        String phone;
        String name;

        boolean phoneIsValid = CallsAutoresponderApplication.isPhoneNumber(phoneNumber);
        boolean nameLooksLikeNumber = CallsAutoresponderApplication.isPhoneNumber(nameOrNumber);

        // Only names are cleaned; a value that looks like a number reaches the lookups unchanged.
        if (!nameLooksLikeNumber && !TextUtils.isEmpty(nameOrNumber)) {
            nameOrNumber = nameOrNumber.trim();
            nameOrNumber = removeUnreadIncomingSmsNumber(nameOrNumber);
        }

        if (phoneIsValid) {
            phone = phoneNumber;
        } else if (nameLooksLikeNumber) {
            phone = nameOrNumber;
        } else {
            phone = ContactsHandler.getPhoneByDisplayName(context, nameOrNumber);
        }

        if (nameLooksLikeNumber) {
            name = ContactsHandler.getDisplayNameByPhoneNumber(context, nameOrNumber);
        } else {
            name = nameOrNumber;
        }

        if (phone == null) {
            phone = "";
        }
        if (name == null) {
            name = "";
        }

        Logger.debug("StatusHandlerUtils", "getPhoneNumberAndContactName return phone=" + phone + " contactName=" + name);

        phone = trimUnicodeSpaces(phone);
        name = trimUnicodeSpaces(name);

        return new String[]{phone, name};
    }

    /**
     * mask travels as status_type, which actionAllOff uses as the type of profiles to switch off.
     */
    public static void removeAllProfiles(boolean appInBackground, Context context, int mask) {
        Logger.log("StatusHandlerUtils", "removeAllProfiles");
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_ALL_OFF");
        serviceIntent.putExtra("status_type", mask);
        runJob(appInBackground, context, serviceIntent);
    }

    public static void removeProfile(boolean appInBackground, Context context, int profileId) {
        Logger.log("StatusHandlerUtils", "remove Profile " + profileId);
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_OFF");
        serviceIntent.putExtra("profile_id", profileId);
        runJob(appInBackground, context, serviceIntent);
    }

    /**
     * The working flag is cleared only for a real id, but the shared current state is always reset
     * through cleanCurrentStatus, both widgets are refreshed and the responder notification is
     * removed. Callers delete the profile's times row where they need that.
     */
    public static void removeCurrentProfile(Context context, int currentRespProfileId) {
        Logger.log("StatusHandlerUtils", "removeCurrentProfile currentRespProfileId=" + currentRespProfileId);
        if (currentRespProfileId > -1) {
            Logger.log("StatusHandlerUtils", "removeCurrentProfile " + currentRespProfileId);
            DbHandler dbHandler = DbHandler.getInstance(context);
            dbHandler.getProfileDao().setWorkingNow(currentRespProfileId, false);
        }

        SettingsHandler mPrefs = SettingsHandler.getInstance(context);
        cleanCurrentStatus(context, mPrefs);
        CallsAutoresponderWidget.sendUpdateBroadcast(context);
        OneStatusWidget.sendUpdateBroadcast(context);

        NotificationHandler.getInstance(context).removeResponderNotification();

        Logger.log("StatusHandlerUtils", "removeCurrentStatus end.");
    }

    /**
     * Returns true for default and manual profiles, which get an open-ended times row ending at
     * Long.MAX_VALUE and start at once, and when activateStatusProcess returns 0. A null or
     * inactive profile, or one without a status, returns false untouched; type 2 statuses go to
     * the sender path and also return false.
     */
    private static synchronized boolean refreshProfile(Context context, int profileId, long currentTime, boolean resetRingerAndVibration) {

        Logger.log("StatusHandlerUtils", "refreshProfile profileId=" + profileId);

        DbHandler dbHandler = DbHandler.getInstance(context);
        Profile profile = dbHandler.getProfile(profileId, true);
        if (profile == null || !profile.isActive() || profile.getStatus() == null) {
            Logger.log("StatusHandlerUtils", "Profile " + profileId + " not active or null. Don't refresh.");
            return false;
        }

        int currentRespProfileId = dbHandler.getCurrentWorkingProfileId();
        if ((profile.isDefault() || profile.isManual()) && profile.isActive()) {
            // start timers for refresh times and data
            ActiveProfileTimes times = new ActiveProfileTimes(currentTime, Long.MAX_VALUE, profile.getId(), false);
            dbHandler.getActiveProfileTimeDao().insert(times);

            activateStatusNow(context, profile, currentRespProfileId, resetRingerAndVibration);
            return true;
        } else {

            if (profile.getStatus().getType() == 2) {
                activateSenderStatusProcess(context, profile, currentTime);
                return false;
            }

            int result = activateStatusProcess(context, profile, currentRespProfileId, true, resetRingerAndVibration);

            // An ended window (2) gets one chance to be rescheduled as a repeat; no window at all
            // (-1) deactivates the profile and cancels its alarms.
            if (result == 2) {
                if (!runProfileRepeat(context, profileId)) {
                    deactivateProfile(context, profileId, true);
                }
            } else if (result == -1) {
                deactivateProfile(context, profileId, true);
            }

            return result == 0;
        }
    }

    /**
     * Reschedules a repeating profile (sender type 2 or weekly) after a run. Returns false for
     * other profiles and when ScheduleUtils finds no further window; otherwise it hands the window
     * to the profile, saves the start for type 2 statuses, and returns true unless
     * activateStatusProcess gives -1, so a result of 2 also counts as success.
     */
    public static boolean runProfileRepeat(Context context, int profileId) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "runProfileRepeat profileId=" + profileId);
        }
        boolean success = false;

        DbHandler dbHandler = DbHandler.getInstance(context);
        Profile profile = dbHandler.getProfile(profileId, false);
        int currentRespProfileId = dbHandler.getCurrentWorkingProfileId();

        if (profile == null || !(profile.getSenderType() == 2 || profile.isRepeatWeekly())) {
            Logger.log("StatusHandlerUtils", "No repeat profile profileId=" + profileId);
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "runProfileRepeat " + profile.describe());
        }
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "NOW=" + new Date(currentTime).toString());
        }

        long[] startEndTimes = ScheduleUtils.getProfileNextRunTime(profile, currentTime + 60000);
        if (startEndTimes[0] <= 0 && startEndTimes[1] <= 0) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "runProfileRepeat not found. startEndTimes <= 0");
            }
            return false;
        }

        ScheduleUtils.setStartEndDaysToProfile(profile, startEndTimes);

        if (profile.getStatusType() == 2) {
            dbHandler.getProfileDao().saveStartTime(profileId, startEndTimes[0]);
        }

        // computeTime false makes activateStatusProcess use the profile's stored times, the ones
        // just passed to setStartEndDaysToProfile.
        if (activateStatusProcess(context, profile, currentRespProfileId, false, true) != -1) {
            success = true;
        }

        return success;
    }

    // comes turn on time
    public static synchronized void activateStatusNow(Context context, Profile profile, int currentRespProfileId, boolean resetRingerAndVibration) {

        // For a type 3 status with keywords enabled, the profile is added as working alongside any
        // others. For type 1 it replaces the current responder: the old one is removed, the new
        // one is made active and current, and the ringer changes only by the difference between
        // the two profiles' settings. Other types, the current profile itself, and a type 1
        // Bluetooth profile whose devices are not connected change nothing, apart from a
        // notification in that last case.
        if (profile == null) {
            Logger.log("StatusHandlerUtils", "activateStatusNow profile NULL. return.");
            return;
        }
        Logger.log("StatusHandlerUtils", "activateStatusNow profile " + profile.describe() + " currentRespProfileId=" + currentRespProfileId + " setRingerAndVibration=" + resetRingerAndVibration);

        DbHandler dbHandler = DbHandler.getInstance(context);
        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);

        if (AppConfig.hasKeywords(context) && profile.getStatus().getType() == 3) {

            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "Activate PROFILE with keywords.");
            }

            // check if it has working before enable new to check if first new profile needed to start
            boolean hasWorkingKeywordStatus = dbHandler.getProfileDao().hasWorkingNowProfile(3);
            dbHandler.getProfileDao().prepareProfile(profile.getId());
            dbHandler.getProfileDao().setWorkingNow(profile.getId(), true);
            Logger.log("StatusHandlerUtils", "hasWorkingNowKeywordResponder=" + hasWorkingKeywordStatus);
            // resetRingerAndVibration also gates the notification swap, so refreshAllProfiles,
            // which passes false, leaves notifications to its own refresh at the end.
            if (resetRingerAndVibration) {
                notificationHandler.deleteApplicationActiveNotification();
                notificationHandler.showKeywordNotification();
            }

            SetProfile.refreshProfilesStatic();
            return;
        }

        if (currentRespProfileId == profile.getId()) {
            Logger.log("StatusHandlerUtils", "activateStatusNow of current profile. Return.");
            return;
        }

        Logger.log("StatusHandlerUtils", "PROFILE TURN ON id=" + profile.getId());
        if (profile.getStatus().getType() == 1) {
            if (profile.isBluetooth()) {
                String devices = profile.getBluetoothDevices();
                if (devices != null) {
                    // The stored device list is comma separated; BluetoothBroadcastReceiver
                    // decides from the split names whether the profile counts as connected.
                    String[] devicesArray = devices.split(",");
                    if (!BluetoothBroadcastReceiver.Companion.isProfileConnected(context, devicesArray)) {

                        // if needed we will show notification, but dont start working...
                        if (currentRespProfileId == -1) {
                            Logger.debug("StatusHandlerUtils", "Turn On bluetooth profile for now working bluetooth.");
                            notificationHandler.showApplicationActiveNotification();

                        }
                        return;
                    }
                }
            }

            // disable current working profile before enable new
            if (currentRespProfileId != -1) {
                // Without this, the old profile's row could still be counted as present,
                // isIdEquals would see a mismatch with the new current profile, and
                // isRefreshNeeded would ask for a refresh.
                dbHandler.getActiveProfileTimeDao().deleteByProfileId(currentRespProfileId);
                removeCurrentProfile(context, currentRespProfileId);
            }

            int profileId = profile.getId();
            dbHandler.getProfileDao().setActive(profileId, true);

            // Both profiles' settings are read after the old one was removed; the old side is null
            // when nothing was working.
            SharedPreferenceData oldSettData = currentRespProfileId == -1 ? null : new SharedPreferenceData(context, currentRespProfileId);
            SharedPreferenceData newSettData = new SharedPreferenceData(context, profile.getId());
            if (resetRingerAndVibration && AppConfig.isResponderEnabled(context)) {
                restoreRingerOnProfileChange(context, oldSettData, newSettData);
            }

            // clean old timer notifications & start profile
            dbHandler.setCurrentWorkingProfileId(profile.getId());
            // Order: make this the current working profile, prepare it, then mark it working. The
            // widget updates that follow read this new state.
            dbHandler.getProfileDao().prepareProfile(profile.getId());
            dbHandler.getProfileDao().setWorkingNow(profileId, true);
            CallsAutoresponderWidget.sendUpdateBroadcast(context);
            OneStatusWidget.sendUpdateBroadcast(context);
            notificationHandler.deleteApplicationActiveNotification();
            notificationHandler.showResponderNotification(profile.getStatus().getName());
        }
    }

    /**
     * The service then either reschedules the run with runProfileRepeat or deactivates the
     * profile, may show an alarm screen, and for profileState 1 refreshes the other profiles.
     */
    public static void finishWorkingProfile(boolean appInBackground, Context context, int runId, int profileState) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "finish working Profile id=" + runId);
        }
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_FINISHED");
        serviceIntent.putExtra("profile_id", runId);
        serviceIntent.putExtra("status_type", profileState);
        runJob(appInBackground, context, serviceIntent);
    }

    /**
     * Starts a Bluetooth-triggered profile directly, replacing the current one. Unlike
     * activateStatusNow, the old profile's ringer change is always undone and the new one's is
     * always applied, with no comparison of the two; the new one's is applied only when the
     * responder is enabled.
     */
    public static void startWorkActiveProfile(Context context, int currentRespProfileId, Profile profile) {
        Logger.log("StatusHandlerUtils", "startWorkActiveProfile Profile : " + profile.toString());
        if (currentRespProfileId == profile.getId()) {
            Logger.log("StatusHandlerUtils", "Profile " + profile.getId() + " is null. Or this profile already run. Don't start.");
            return;
        }

        if (!profile.isActive()) {
            Logger.log("StatusHandlerUtils", "Profile is not active. Don't start to work. Return.");
            return;
        }

        DbHandler dbHandler = DbHandler.getInstance(context);

        dbHandler.getProfileDao().prepareProfile(profile.getId());

        if (currentRespProfileId != -1) {
            dbHandler.getActiveProfileTimeDao().deleteByProfileId(currentRespProfileId);
            removeCurrentProfile(context, currentRespProfileId);
            // restore ringer on previous profile work finish
            restoreRingerAndVibration(context, new SharedPreferenceData(context, currentRespProfileId));
        }

        if (AppConfig.isResponderEnabled(context)) {
            SharedPreferenceData newSettData = new SharedPreferenceData(context, profile.getId());
            setRingerAndVibrationByProfile(context, newSettData);
        }

        int profileId = profile.getId();

        // clean old timer notifications & start profile
        dbHandler.setCurrentWorkingProfileId(profile.getId());
        dbHandler.getProfileDao().setWorkingNow(profileId, true);
        CallsAutoresponderWidget.sendUpdateBroadcast(context);
        OneStatusWidget.sendUpdateBroadcast(context);

        NotificationHandler.getInstance(context).deleteApplicationActiveNotification();
        // set app active notification
        NotificationHandler.getInstance(context).showResponderNotification(profile.getStatus().getName());

        if (AppConfig.isResponderEnabled(context)) {
            refreshApplicationActiveNotification(context);
        }
    }

    /**
     * Acts only when the profile found for the device is the current one; any other id, -1
     * included, leaves everything as it is.
     */
    private static void stopWorkActiveProfile(Context context, int currentRespProfileId, int profileId) {
        Logger.debug("StatusHandlerUtils", "stopWorkActiveProfile id=" + profileId + " currentRespProfileId=" + currentRespProfileId);
        if (currentRespProfileId == profileId) {
            DbHandler.getInstance(context).getProfileDao().setWorkingNow(profileId, false);
            DbHandler.getInstance(context).getActiveProfileTimeDao().deleteByProfileId(profileId);
            removeCurrentProfile(context, currentRespProfileId);
            restoreRingerAndVibration(context, new SharedPreferenceData(context, currentRespProfileId));
        }
    }

    /**
     * Applies the answer of needRestoreOnWorkingProfileChange: 2 undoes the old profile's ringer
     * change, 3 applies the new one's, and 1 leaves the ringer alone.
     */
    private static void restoreRingerOnProfileChange(Context context, SharedPreferenceData oldSettData, SharedPreferenceData newSettData) {
        int needRestore = needRestoreOnWorkingProfileChange(oldSettData, newSettData);
        if (needRestore == 2) {
            restoreRingerAndVibration(context, oldSettData);
        } else if (needRestore == 3) {
            setRingerAndVibrationByProfile(context, newSettData);
        }
    }

    /**
     * Compares whether each side asks to silence the ringer; a null side counts as not asking.
     * Example: old silences and new does not gives 2 (restore); old does not and new does gives 3
     * (set); both silence gives 1, so the ringer stays silent across the switch without being
     * restored and set again.
     */
    private static int needRestoreOnWorkingProfileChange(SharedPreferenceData oldSettData, SharedPreferenceData newSettData) {
        boolean oldNeedToRestore = oldSettData != null && isRingerChangeNeeded(oldSettData.turnOffRinger, oldSettData.vibrateOff);
        boolean newNeedToSet = newSettData != null && isRingerChangeNeeded(newSettData.turnOffRinger, newSettData.vibrateOff);

        int state = 1; // not changed
        if (oldNeedToRestore != newNeedToSet) {
            state = newNeedToSet ? 3 : 2;
        }
        Logger.log("StatusHandlerUtils", "needRestoreOnWorkingProfileChange type=" + state);
        return state;
    }

    // only the ringer setting decides, the vibration setting is ignored
    private static boolean isRingerChangeNeeded(boolean turnOffRinger, boolean vibrateOff) {
        return turnOffRinger;
    }

    /**
     * Writes the history keys for a reply that was given, which later isTimeDifferenceValid and
     * mustMessageRespond checks read. The contact key is the international number in one-to-one
     * chats, the resolved value as is in groups, and the resolved name when no number is known;
     * settType picks the action string, and messageType is stored as an extra key when it is not
     * empty.
     */
    public static synchronized void recordResponse(
            Context context,
            int settType,
            String phoneNumber,
            String contactNameOrPhone,
            String message,
            Profile profileData,
            boolean isGroup,
            long sentTime,
            String messageType
    ) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        KeyToTimeTable mTbl = dbHandler.getHistoryDao();

        String phone;
        String contactName;

        String[] phoneNameResult = resolvePhoneAndName(context, phoneNumber, contactNameOrPhone);
        phone = phoneNameResult[0];
        contactName = phoneNameResult[1];

        String formattedNumber = phone;
        if (!isGroup) {
            formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }

        String contactNameOrPhoneKey = contactName;
        if (TextUtils.isEmpty(contactNameOrPhoneKey)) {
            contactNameOrPhoneKey = "";
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            contactNameOrPhoneKey = formattedNumber;
        }

        insertResponseDataToTimeTable(mTbl, settType, profileData, contactNameOrPhoneKey, message, sentTime, messageType);
    }

    /**
     * The message text is passed twice: once as the text, and once in the slot that
     * insertKeysToTimeTable stores as a key of its own, which the first check of
     * isTimeDifferenceValid reads.
     */
    private static void insertResponseDataToTimeTable(KeyToTimeTable mTbl, int settType, Profile profileData, String contactNameOrPhoneKey, String message,
            long time, String messageType) {
        Logger.log("StatusHandlerUtils", "insertResponseDataToTimeTbl");
        // write data about that number was on record
        insertKeysToTimeTable(message, time, mTbl, profileData, message, contactNameOrPhoneKey, actionForMessageType(settType), messageType);
    }

    public static synchronized MessageInfo getMessageStringRespond(
            Context context,
            int messageType,
            int settType,
            String phoneNumber,
            String contactNameOrPhoneNumber,
            String title,
            String message,
            boolean isGroup,
            Bitmap iconBtm,
            long nowTime) {
        // The responder path is taken when a profile is working or a refresh is needed. Keyword
        // profiles are consulted when it gives no reply and no responder profile works after it.
        Logger.debug("StatusHandlerUtils", "getMessageStringRespond messageType=" + messageType + " settType=" + settType
                + " phoneNumber=" + phoneNumber + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber
                + " title=" + title
                + " message=" + message + " isGroup=" + isGroup + " iconBtm=" + iconBtm + " nowTime=" + nowTime);

        // WhatsApp-only mode also takes the responder path.
        if (AppConfig.isResponderEnabled(context) || AppConfig.isWhatsappOnlyResponder(context)) {
            int currentRespProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();
            // checking if we refresh profile list or current profile
            boolean refreshAllNeed = isRefreshNeeded(context, currentRespProfileId);
            if (currentRespProfileId > -1 || refreshAllNeed) {
                MessageInfo response = getMessageResponse(context, refreshAllNeed, currentRespProfileId, messageType, settType, phoneNumber, contactNameOrPhoneNumber, message, isGroup, iconBtm, nowTime);
                if (response != null || DbHandler.getInstance(context).getCurrentWorkingProfileId() > -1) {
                    return response;
                }
            }
        }

        if (AppConfig.hasKeywords(context)) {
            // The message must not be null here, since it is trimmed before the keyword lookup.
            return getKeywordProfileResponse(context, phoneNumber, contactNameOrPhoneNumber, title, message.trim(), messageType, isGroup, iconBtm, nowTime);
        }

        return null;
    }

    /**
     * With no times rows, a refresh is needed only when no keyword profile is working. Any row
     * already in the past forces one, and rows in the present force one unless isIdEquals matches
     * them with the working type 3 profiles. Rows only in the future never do.
     */
    private static boolean isRefreshKeywordsNeeded(Context context, ArrayList<Profile> workingProfilersGon) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        long nowTime = System.currentTimeMillis();
        List<ActiveProfileTimes> workingProfilesData = dbHandler.getActiveProfileTimeDao().getAll();

        boolean refreshNeed;
        if (workingProfilesData.isEmpty()) {
            refreshNeed = workingProfilersGon.isEmpty();
            Logger.log("StatusHandlerUtils", "workingProfileTimesDataArrayList is Empty. isRefreshKeywordsNeeded return " + refreshNeed);
            return refreshNeed;
        }

        TimeRangeCounts counts = countTimeRanges(workingProfilesData, nowTime);
        Logger.log("StatusHandlerUtils", "isRefreshKeywordsNeeded workingProfilesData " + counts.toString());

        if (counts.inPast > 0) {
            Logger.log("StatusHandlerUtils", "in_the_past not empty. isRefreshKeywordsNeeded return true");
            return true;
        }

        if (counts.inPresent > 0) {
            // if now in the present exists it need to compare it with active profiles
            refreshNeed = !isIdEquals(counts.presentProfileIds, workingProfilersGon);
            if (refreshNeed) {
                Logger.log("StatusHandlerUtils", "in present not equals. isRefreshKeywordsNeeded return true");
                return true;
            }
        }

        Logger.log("StatusHandlerUtils", "isRefreshKeywordsNeeded return false");

        return false;
    }

    /**
     * An SMS needs the status's SMS flag, a missed call the calls flag, and an answered call the
     * calls flag plus respondEvenCallAnswered; settData is read only in that last case.
     */
    private static boolean isCallTypeAllowed(Profile nextProfile, CallType type, SharedPreferenceData settData) {
        boolean isActive = false;
        switch (type) {
            case SMS:
                boolean processSms = nextProfile.getStatus().isRespondToSms();
                isActive = processSms;
                break;
            case MISSED_CALL:
                boolean processMissedCall = nextProfile.getStatus().isRespondToCalls();
                isActive = processMissedCall;
                break;
            case ANSWERD_CALL:
                isActive = nextProfile.getStatus().isRespondToCalls() && settData.respondEvenCallAnswered;
                break;
            default:
                isActive = true;
                break;
        }
        return isActive;
    }

    /**
     * need_check_refresh asks handleIntent to run isRefreshNeeded, and refreshAllProfiles if
     * needed, before dispatching the action.
     */
    private static Intent buildActionIntent(Context context, String action, String phoneNumber, boolean checkRefresh) {
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("phone_number", phoneNumber);
        serviceIntent.putExtra("need_check_refresh", checkRefresh);
        return serviceIntent;
    }

    private static Intent buildMmsActionIntent(Context context, String action, String phoneNumber, boolean isGroup, boolean checkRefresh) {
        Intent serviceIntent = new Intent(context, StatusHandler.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("phone_number", phoneNumber);
        serviceIntent.putExtra("is_group", isGroup);
        serviceIntent.putExtra("need_check_refresh", checkRefresh);
        return serviceIntent;
    }


    /**
     * A non-empty ringing number is always saved, even for a duplicate, so that missedCallAction
     * and incomingCallEnded can fall back to it when their own number is empty; the ACTION_ON_RING
     * intent itself is sent only for a non-duplicate.
     */
    public static synchronized void startRingAction(boolean appInBackground, Context context, String ringPhone) {
        Logger.log("StatusHandlerUtils", "ringAction=" + ringPhone);
        if (!TextUtils.isEmpty(ringPhone)) {
            if (!isDuplicateAction(context, "com.zalneren.callsautoresponder.ACTION_ON_RING", ringPhone, null)) {
                runJob(appInBackground, context, buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_RING", ringPhone, true));
            }
        }
        if (!TextUtils.isEmpty(ringPhone)) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "save LAST_INCOMING_CALL_NUMBER=" + ringPhone);
            }
            SettingsHandler mPrefs = SettingsHandler.getInstance(context);
            mPrefs.saveString("last_incomming_call_number", ringPhone, true);
        }
    }

    /**
     * With no working profile, nothing is answered, but a ringer still ringing is stopped through
     * ACTION_ON_STOP_CALL. Otherwise an empty number falls back to the one saved on ring, a
     * non-duplicate missed call is dispatched, and the saved number is cleared so a later event
     * cannot reuse it.
     */
    public static synchronized void missedCallAction(boolean appInBackground, Context context, String formattedNumber) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "missedCallAction=" + formattedNumber);
        }

        int currentProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();

        if (currentProfileId == -1) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "No active status.");
            }

            if (RingerManager.getInstance(context).isRinging()) {
                runJob(appInBackground, context, buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_STOP_CALL", "", false));
            }

            return;
        }

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "formattedNumber=" + formattedNumber);
        }
        if (TextUtils.isEmpty(formattedNumber)) {
            SettingsHandler mPrefs = SettingsHandler.getInstance(context);
            formattedNumber = mPrefs.getString("last_incomming_call_number", null);
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "from settings formattedNumber=" + formattedNumber);
            }
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            if (!isDuplicateAction(context, "com.zalneren.callsautoresponder.ACTION_ON_MISSED_CALL", formattedNumber, null)) {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "send ACTION_ON_MISSED_CALL");
                }
                runJob(appInBackground, context, buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_MISSED_CALL", formattedNumber, false));
            }
        }

        // after answer missed call clean last number
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "clean LAST_INCOMING_CALL_NUMBER");
        }
        SettingsHandler mPrefs = SettingsHandler.getInstance(context);
        mPrefs.saveString("last_incomming_call_number", "", true);
    }

    /**
     * Follows the same steps as missedCallAction but sends ACTION_ON_INCOMING_CALL_ENDED, keeps
     * the saved number, and does nothing about ringing when no profile is working.
     */
    public static synchronized void incomingCallEnded(boolean appInBackground, Context context, String formattedNumber) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "incomingCallEnded phoneNumber=" + formattedNumber);
        }

        int currentProfileId = getCurrentRespProfileId(context);
        if (currentProfileId == -1) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "No active status. Return.");
            }
            return;
        }

        if (TextUtils.isEmpty(formattedNumber)) {
            SettingsHandler mPrefs = SettingsHandler.getInstance(context);
            formattedNumber = mPrefs.getString("last_incomming_call_number", null);
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "from settings formattedNumber=" + formattedNumber);
            }
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            if (!isDuplicateAction(context, "com.zalneren.callsautoresponder.ACTION_ON_INCOMING_CALL_ENDED", formattedNumber, null)) {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "send ACTION_ON_MISSED_CALL");
                }
                runJob(appInBackground, context, buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_INCOMING_CALL_ENDED", formattedNumber, false));
            }
        }
    }

    /**
     * Sends ACTION_ON_STOP_CALL, which stops MediaService's player, when a profile is working or
     * the ringer is still ringing.
     */
    public static synchronized void stopCallingAction(boolean appInBackground, Context context) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "stopCallingAction");
        }

        if (getCurrentRespProfileId(context) == -1 && !RingerManager.getInstance(context).isRinging()) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "No active status. No ringing. Return.");
            }
            return;
        }

        runJob(appInBackground, context, buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_STOP_CALL", "", false));

    }

    /**
     * One duplicate check covers both paths: the responder gets ACTION_ON_SMS with a refresh
     * check, keyword profiles get ACTION_ON_KEYWORD, and both intents go out when both features
     * are enabled.
     */
    public static synchronized void startSmsAction(boolean appInBackground, Context context, String smsPhone, String smsMessage) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "smsAction=" + smsPhone + " smsMessage=" + smsMessage);
        }

        if (!isDuplicateAction(context, "com.zalneren.callsautoresponder.ACTION_ON_SMS", smsPhone, smsMessage)) {
            if (AppConfig.isResponderEnabled(context)) {
                Logger.log("StatusHandlerUtils", "Responder active. Start SMS action.");

                Intent serviceIntent = buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_SMS", smsPhone, true);
                serviceIntent.putExtra("message_text", smsMessage);
                runJob(appInBackground, context, serviceIntent);
            }

            if (AppConfig.hasKeywords(context)) {
                Logger.log("StatusHandlerUtils", "Keywords active. Start Keywords SMS action.");
                Intent serviceIntent = buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD", smsPhone, false);

                serviceIntent.putExtra("message_text", smsMessage);
                runJob(appInBackground, context, serviceIntent);
            }
        }
    }

    /**
     * Needs a working profile or a pending refresh. With a content location the MMS is first
     * downloaded through ACTION_LOAD_MMS; without one it is answered at once as a one-to-one MMS
     * with no recipients.
     */
    public static synchronized void mmsLoadAction(boolean appInBackground, Context context, String phoneNumber, String contentLocation) {
        Logger.log("StatusHandlerUtils", "mmsLoadAction=" + phoneNumber + " contentLocation=" + contentLocation);

        int currentRespProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();
        boolean refreshNeed = isRefreshNeeded(context, currentRespProfileId);

        // if there are active profiles?
        if (currentRespProfileId == -1 && !refreshNeed) {
            Logger.log("StatusHandlerUtils", "No active status. Return.");
            return;
        }

        if (!TextUtils.isEmpty(contentLocation)) {
            Intent serviceIntent = new Intent(context, StatusHandler.class);
            serviceIntent.setAction("com.zalneren.callsautoresponder.ACTION_LOAD_MMS");
            serviceIntent.putExtra("phone_number", phoneNumber);
            serviceIntent.putExtra("mms_content_location", contentLocation);
            runJob(appInBackground, context, serviceIntent);
            return;
        }

        mmsRespondAction(context, phoneNumber, new ArrayList<String>());
    }

    /**
     * Duplicates are keyed on the sender with the fixed text "MMS", and more than one recipient
     * marks the MMS as a group. Both intents go out as background starts whatever the app state.
     */
    public static synchronized void mmsRespondAction(Context context, String phoneNumber, ArrayList<String> recipients) {
        Logger.log("StatusHandlerUtils", "mmsRespondAction phoneNumber=" + phoneNumber + " participants size=" + recipients.size());

        if (!isDuplicateAction(context, "com.zalneren.callsautoresponder.ACTION_ON_MMS", phoneNumber, "MMS")) {
            boolean isGroup = recipients.size() > 1;
            if (AppConfig.isResponderEnabled(context)) {
                runJob(true, context, buildMmsActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_MMS", phoneNumber, isGroup, true));
            }
            if (AppConfig.hasKeywords(context)) {
                Intent serviceIntent = buildActionIntent(context, "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD", phoneNumber, false);
                serviceIntent.putExtra("message_text", "MMS");
                runJob(true, context, serviceIntent);
            }
        }
    }

    // heving result send text, null if no need respond
    private static MessageInfo getMessageResponse(Context context, boolean refreshNeed, int currentRespProfileId, int messageType, int settType,
            String phoneNumber, String contactNameOrPhoneNumber, String message, boolean isGroup, Bitmap iconBtm, long nowTime) {
        // Steps, in order: resolve and format the sender, drop repeats through
        // isTimeDifferenceValid, refresh profiles if asked, read the working profile again, check
        // its switch for this message type, handle speech-only mode, then run mustMessageRespond
        // and write a sending row whose id becomes the MessageInfo id. Null means no reply.
        Logger.log("StatusHandlerUtils", "getMessageResponse refreshNeeded=" + refreshNeed + " currentProfileId=" + currentRespProfileId + " messageType=" + messageType
                + " phoneNumber=" + phoneNumber + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " message=" + message + " isGroup=" + isGroup + " iconBtm=" + iconBtm);

        DbHandler dbHandler = DbHandler.getInstance(context);
        KeyToTimeTable mTbl = dbHandler.getHistoryDao();
        ContactsHandler contactManager = ContactsHandler.getInstance(context);

        String[] phoneAndName = resolvePhoneAndName(context, phoneNumber, contactNameOrPhoneNumber);
        String phoneFormatted = phoneAndName[0];
        String contactNames = phoneAndName[1];

        String formattedNumber;
        if (isGroup) {
            formattedNumber = phoneFormatted;
        } else {
            // Groups keep the resolved value as is; one-to-one senders are put in international
            // form.
            formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(phoneFormatted, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }

        Logger.log("StatusHandlerUtils", "respond formattedNumber " + formattedNumber);

        // Settings are read for the id passed in, before any refresh, and this object serves the
        // rest of the method.
        SharedPreferenceData settData = new SharedPreferenceData(context, currentRespProfileId);

        Logger.log("StatusHandlerUtils", "getMessageResponse settData=" + settData.toString());

        // Contact key: the international number when one exists, else the resolved name, else "".
        String contactNameOrPhoneKey = contactNames;
        if (TextUtils.isEmpty(contactNames)) {
            contactNameOrPhoneKey = "";
        }
        if (!TextUtils.isEmpty(formattedNumber)) {
            contactNameOrPhoneKey = formattedNumber;
        }

        // The duplicate check runs before the refresh, so repeats are dropped without recomputing
        // profiles.
        boolean timeDiffValid = isTimeDifferenceValid(context, settData, mTbl, nowTime, actionForMessageType(messageType), contactNameOrPhoneKey, message);
        if (!timeDiffValid) {
            Logger.log("StatusHandlerUtils", "Duplicate Notification action. Return NULL.");
            return null;
        }

        if (refreshNeed) {
            refreshAllProfiles(context, nowTime, -1, true);
        }

        // after refresh find other profile that finish time is later than this profile
        currentRespProfileId = dbHandler.getCurrentWorkingProfileId();
        if (currentRespProfileId == -1) {
            Logger.log("StatusHandlerUtils", "No working profile after refresh.");
            return null;
        }

        Profile profileData = dbHandler.getProfile(currentRespProfileId, false);
        if (!isMessageTypeEnabled(context, profileData, messageType)) {
            Logger.log("StatusHandlerUtils", "current profile don't respond to messageType " + messageTypeName(messageType));
            return null;
        }

        // Speech-only mode reads the message aloud and records it in the history, so the same
        // message is not spoken again within the check windows, and it never replies.
        if (settData.ttsOnlyNoRespond) {
            Logger.log("StatusHandlerUtils", "ttsOnlyNoRespond is TRUE. Return NULL.");

            speakReceivedMessage(context, messageType, phoneFormatted, contactNames, message, settData.speechRate);
            // The message type selects the action name here, and no extra key is stored because
            // the last argument is null.
            insertResponseDataToTimeTable(mTbl, messageType, profileData, formattedNumber, message, nowTime, null);
            return null;
        }

        boolean mustRespond = mustMessageRespond(context, settData, nowTime,
                messageType, formattedNumber, contactNames, message, profileData, isGroup
        );

        if (mustRespond) {
            Status status = profileData.getStatus();
            if (status != null && status.getMessage() != null) {
                Message sentMessageData = null;
                // Group chats always get the status's general text; personalized text is looked up
                // only for one-to-one senders.
                if (!isGroup) {
                    sentMessageData = getPersonalizedMessage(contactManager, profileData, formattedNumber);
                }

                // Placeholders are filled with the resolved phone, not the international form.
                String respondMessage = PlaceholderReplacer.replacePlaceholders(context, sentMessageData == null ? status.getMessage().getText() : sentMessageData.getText(), phoneFormatted);
                Logger.log("StatusHandlerUtils", "respondMessage=" + respondMessage);

                SendingDao sentTbl = dbHandler.getSendingDao();

                // inserts respond record and returns row id as a report
                byte[] imgBytes = bitmapToBytes(iconBtm);
                long sendingId = sentTbl.addNotificationMessage(profileData.getId(), profileData.getLastRunId(),
                        status.getType(), status.getName(), messageType, phoneFormatted, status.getMessageId(), contactNames, imgBytes
                );
                // The counter and widget are updated as soon as the sending row exists.
                incrementAndUpdateWidget(context, sendingId);
                if (shouldReadAloud(context, settData.readOutIncoming)) {
                    speakReceivedMessage(context, messageType, phoneFormatted, contactNames, message, settData.speechRate);
                }
                return new MessageInfo(sendingId, respondMessage, profileData);
            }
        }

        return null;
    }

    /**
     * Picks the "received from" prefix used in speech; types 3 and 4 share one string, and SMS (1)
     * and unknown types use R.string.messageType.
     */
    private static int getReceivedFromStringRes(int messageType) {
        int receivedMessageRes = R.string.messageType;

        switch (messageType) {
            case 3:
            case 4:
                receivedMessageRes = R.string.received_whatsapp_from;
                break;
            case 5:
                receivedMessageRes = R.string.received_facebook_from;
                break;
            case 6:
                receivedMessageRes = R.string.received_googlevoice_from;
                break;
            case 7:
                receivedMessageRes = R.string.received_hangouts_from;
                break;
            case 8:
                receivedMessageRes = R.string.received_instagram_from;
                break;
            case 9:
                receivedMessageRes = R.string.received_telegram_from;
                break;
            case 10:
                receivedMessageRes = R.string.received_linkedin_from;
                break;
            case 11:
                receivedMessageRes = R.string.received_viber_from;
                break;
            case 12:
                receivedMessageRes = R.string.received_skype_from;
                break;
            case 13:
                receivedMessageRes = R.string.received_line_from;
                break;
            case 14:
                receivedMessageRes = R.string.received_kakao_talk_from;
                break;
            case 15:
                receivedMessageRes = R.string.received_signal_from;
                break;
            case 16:
                receivedMessageRes = R.string.received_discord_from;
                break;
            case 17:
                receivedMessageRes = R.string.received_ms_teams_from;
                break;
            default:
                break;
        }
        return receivedMessageRes;
    }

    /**
     * The spoken text is the prefix, then the contact name or the phone when there is no name,
     * then a space, text_is, a space and the message.
     */
    private static void speakReceivedMessage(Context context, int messageType, String phone, String contactName, String text, float speechRate) {

        String nameOrPhone = !TextUtils.isEmpty(contactName) ? contactName : phone;
        String sender = context.getResources().getString(getReceivedFromStringRes(messageType));
        String toSpeach = new StringBuffer().append(sender).
                append(nameOrPhone).
                append(" ").
                append(context.getString(R.string.text_is)).
                append(" ").append(text).
                toString();

        startTextToSpeech(context, speechRate, toSpeach);
    }

    private static void startTextToSpeech(Context context, float speechRate, String message) {
        Logger.log("StatusHandlerUtils", "startTextToSpeachService message=" + message);
        TextToSpeachService.speak(context, speechRate, message);
    }

    /**
     * Reading aloud needs both the profile's readOutIncoming and the app-wide read-SMS switch.
     */
    private static boolean shouldReadAloud(Context context, boolean readOutIncoming) {
        return readOutIncoming && AppConfig.isReadSmsEnabled(context);
    }

    /**
     * Any of three history lookups marks the event as a repeat: the bare text within 20 000 ms,
     * action;contact within 2 000 ms, and action;contact;text within 20 000 ms. Example: the same
     * text from any contact within 20 s fails the first; two notifications from one contact 1.5 s
     * apart fail the second even with different text; the same text from the same contact 10 s
     * later fails the third. settData is not read here.
     */
    private static synchronized boolean isTimeDifferenceValid(Context context, SharedPreferenceData settData, KeyToTimeTable mTbl, long nowTime, String actionString, String contactNameOrPhoneKey, String text) {

        Logger.log("StatusHandlerUtils", "##############  PRINT KeyToTimeTbl TABLE");
        DbHandler.printTableData(DbHandler.getInstance(context).getDatabase(), "sentToNumbers");

        Logger.log("StatusHandlerUtils", "isTimeDiffrenceValid action=" + actionString + " formattedPhoneOrContactName=" + contactNameOrPhoneKey + " text=" + text);

        if (mTbl.wasRespondedWithin(text, nowTime, 20000L)) {
            Logger.log("StatusHandlerUtils", "isTimeDiffrenceValid this message was sent by app before.  Time difference less than 20000 ms");
            return false;
        }

        String key = keyWithPhone(actionString, contactNameOrPhoneKey);

        if (mTbl.wasRespondedWithin(key, nowTime, 2000L)) {

            Logger.log("StatusHandlerUtils", "isTimeDiffrenceValid phoneByActionKey=" + key + " was answerd before. Time difference less than 2000 ms");
            return false;
        }

        String actionAndNumberAndTextKey = keyWithText(actionString, contactNameOrPhoneKey, text);
        if (mTbl.wasRespondedWithin(actionAndNumberAndTextKey, nowTime, 20000L)) {

            Logger.log("StatusHandlerUtils", "isTimeDiffrenceValid phoneAndTextByActionKey=" + actionAndNumberAndTextKey + " was answerd before. Time difference less than 20000 ms");
            return false;
        }

        Logger.log("StatusHandlerUtils", "isTimeDiffrenceValid return true");

        return true;
    }

    /**
     * Returns the first type 2 contact of the status that owns this number, as a Message with that
     * contact's message id and text but the status message's type and the status id. Returns null
     * for an empty number or when no contact matches.
     */
    private static Message getPersonalizedMessage(ContactsHandler contactManager, Profile profile, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "PersonilizedText not found for empty phone number");
            }
            return null;
        }

        Status status = profile.getStatus();
        ArrayList<ContactData> list = status.getContactsByType(2);

        if (list != null) {
            for (ContactData contactData : list) {
                if (contactData != null && contactManager.hasNumberForContact(contactData.getContactId(), phoneNumber)) {
                    String text = contactData.getMessageText();
                    if (Logger.isDebug) {
                        Logger.log("StatusHandlerUtils", "getPersonilizedText : " + text);
                    }

                    return new Message(contactData.getMessageId(), status.getMessage().getType(), text, status.getId());
                }
            }
        }

        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "PersonilizedText not found.");
        }

        return null;
    }

    /**
     * After an optional refresh it resolves the sender, drops repeats through
     * isTimeDifferenceValid under ACTION_ON_KEYWORD, applies group filters, then walks the working
     * keyword profiles matching the text and returns the first one that passes mustKeywordRespond.
     * Settings come from SharedPreferenceData for id -1, not from any one profile.
     */
    private static synchronized MessageInfo getKeywordProfileResponse(Context context, String phone, String contactNameOrPhoneNumber,
            String title, String message, int messageType, boolean isGroup, Bitmap iconBtm, long nowTime) {
        Logger.log("StatusHandlerUtils", "getKeywordProfileResponse phone=" + phone + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " isGroup=" + isGroup
                + " messageType=" + messageType
                + " text=" + message);

        DbHandler dbHandler = DbHandler.getInstance(context);
        ContactsHandler contactManager = ContactsHandler.getInstance(context);

        // check if data needs refresh
        if (isRefreshKeywordsNeeded(context, dbHandler.getProfileDao().getWorkingProfilesByType(3))) {
            refreshAllProfiles(context, nowTime, -1, true);
        }

        // The lookup uses contactNameOrPhoneNumber only; a non-empty phone replaces just the
        // looked-up number, while the name still comes from the lookup.
        String[] phoneNameResult = getPhoneAndName(context, contactNameOrPhoneNumber);
        String newPhone;
        if (TextUtils.isEmpty(phone)) {
            newPhone = phoneNameResult[0];
        } else {
            newPhone = phone;
        }

        String contactName = phoneNameResult[1];
        String formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(newPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        SharedPreferenceData settData = new SharedPreferenceData(context, -1);
        KeyToTimeTable mTbl = dbHandler.getHistoryDao();

        Logger.log("StatusHandlerUtils", "nowTime=" + nowTime + " phone=" + nowTime + " contactName=" + contactName + " text=" + message);
        String contactNameOrPhoneKey = contactName;
        if (TextUtils.isEmpty(contactNameOrPhoneKey)) {
            contactNameOrPhoneKey = "";
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            contactNameOrPhoneKey = formattedNumber;
        }

        boolean timeDifferenceValid = isTimeDifferenceValid(context, settData, mTbl, nowTime, "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD", contactNameOrPhoneKey, message);
        if (!timeDifferenceValid) {
            Logger.log("StatusHandlerUtils", "Duplicate Notification action. Return NULL.");
            return null;
        }

        Logger.log("StatusHandlerUtils", "respondToWhatsappGroup=" + settData.respondToWhatsappGroup);

        // WhatsApp (3) and WhatsApp Business (4) group messages are dropped unless their group
        // switch is on.
        if (isGroup &&
                ((!settData.respondToWhatsappGroup && messageType == 3)
                        || (!settData.respondToWhatsappBusinessGroup && messageType == 4))) {
            Logger.log("StatusHandlerUtils", "getKeywordProfileResponse not replyed to whatsapp and whatsapp business group. Return.");

            return null;
        }

        // Facebook (5) group messages pass when groups are allowed, or when the title switch is on
        // and a title is present.
        final boolean mustRespondToFacebookTitle = settData.respondToFacebookTitle && !TextUtils.isEmpty(title);
        if (messageType == 5
                && isGroup
                && (!settData.respondToFacebookGroup && !mustRespondToFacebookTitle)) {

            Logger.log("StatusHandlerUtils", "onKeywordProfileSmsAction not replyed to Facebook Group");
            return null;
        }

        // With the title switch on, the title is put before the text for every message type, so
        // both keyword matching and the stored text include it.
        if (settData.respondToFacebookTitle) {
            message = title + " " + message;
            Logger.log("StatusHandlerUtils", "respondToFacebookTitle " + "text=" + message);
        }

        ArrayList<Profile> profilesArray = dbHandler.getProfileDao().getWorkingProfilesByKeyword(message);

        // record to DB answer in time
        String key;

        // search profiles with this keywords
        for (Profile nextProfile : profilesArray) {
            Status status = nextProfile.getStatus();
            String keywords = status.getKeywords();
            Logger.log("StatusHandlerUtils", "next keywords=" + keywords);
            // The key joins phone, profile id and lowercased keywords with no separator: "+100", 7
            // and "hello" give "+1007hello". onKeywordProfileSmsAction builds its keys with
            // semicolons, so the two paths do not share these history entries.
            key = newPhone + nextProfile.getId() + keywords.toLowerCase();

            if (!isMessageTypeEnabled(context, nextProfile, messageType)) {
                Logger.log("StatusHandlerUtils", "next profile don't respond to messageType " + messageTypeName(messageType));
                continue;
            }

            // Sender key for this profile: the international number when known, else the contact
            // name or number as received.
            String contactNameOrPhoneKeyKeyword = contactNameOrPhoneNumber;
            if (TextUtils.isEmpty(contactNameOrPhoneNumber)) {
                contactNameOrPhoneKeyKeyword = "";
            }

            if (!TextUtils.isEmpty(formattedNumber)) {
                contactNameOrPhoneKeyKeyword = formattedNumber;
            }

            boolean mustRespond = mustKeywordRespond(mTbl, settData, contactManager, nowTime, messageType, nextProfile, contactNameOrPhoneKeyKeyword, key, keywords);
            if (mustRespond) {
                // The reply text is the status's stored message, with placeholders filled from the
                // resolved phone.
                Message sentMsgData = dbHandler.getMessageDao().getMessage(status.getMessageId());

                SendingDao sentTbl = dbHandler.getSendingDao();

                byte[] imgBytes = bitmapToBytes(iconBtm);

                // inserts respond record and returns row id as a report
                long sendingId = sentTbl.addKeywordNotificationMessage(nextProfile.getId(), nextProfile.getLastRunId(),
                        status.getType(), status.getName(), null, messageType, newPhone,
                        status.getMessageId(), message, contactName, imgBytes
                );

                String text = PlaceholderReplacer.replacePlaceholders(context, sentMsgData.getText(), newPhone);

                return new MessageInfo(sendingId, text, nextProfile);
            }
        }

        return null;
    }

    /**
     * SMS keyword path used by handleIntent: every matching working keyword profile that passes
     * mustKeywordRespond gets its own sending row, is sent through ResponseHandler and has its
     * history key written. The return value reflects only the last profile checked.
     */
    private boolean onKeywordProfileSmsAction(String message, String smsPhone) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "onKeywordProfileSmsAction text=" + message);
        }

        boolean workingKeywordStatusExists = false;
        long nowTime = System.currentTimeMillis();
        String key;
        String formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(smsPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        ArrayList<Profile> profilesArray = profileStore.getWorkingProfilersByKeyword(message);

        if (profilesArray == null || profilesArray.isEmpty()) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "onKeywordProfileSmsAction Working Profilers NOt found.");
            }

            return false;
        }

        // record to DB answer in time
        SharedPreferenceData settData = new SharedPreferenceData(context, -1);
        ContactsHandler contactManager = ContactsHandler.getInstance(context);
        KeyToTimeTable mTbl = profileStore.getHistoryDao();

        // search profiles with this keywords
        for (Profile nextProfile : profilesArray) {
            Status status = nextProfile.getStatus();
            String keywords = status.getKeywords();
            Logger.log("StatusHandlerUtils", "next keywords=" + keywords);
            // Example key: "+100;7;hello" for profile 7 with keywords "Hello".
            key = formattedNumber + ";" + nextProfile.getId() + ";" + keywords.toLowerCase();

            if (!isMessageTypeEnabled(context, nextProfile, 1)) {
                Logger.log("StatusHandlerUtils", "next profile don't respond to messageType " + messageTypeName(1));
                continue;
            }
            workingKeywordStatusExists = mustKeywordRespond(mTbl, settData, contactManager, nowTime, 1, nextProfile, formattedNumber, key, keywords);
            if (workingKeywordStatusExists) {
                // get message info
                Message sentMsgData = profileStore.getMessageDao().getMessage(status.getMessageId());

                SendingDao sentTbl = profileStore.getSendingDao();

                // inserts respond record and returns row id as a report
                long sendingId = sentTbl.addSendingMessageWithKeywords(nextProfile.getId(), nextProfile.getLastRunId(),
                        status.getType(), status.getName(), null, sentMsgData.getType(), formattedNumber, status.getMessageId(), message);

                ResponseHandler.sendResponse(context, sendingId);
                mTbl.insertData(nextProfile.getId(), key, System.currentTimeMillis());

            }
        }

        return workingKeywordStatusExists;
    }

    /**
     * Keys have the form "action;contact" and, below, "action;contact;text", trimmed only at the
     * ends, for example "…ACTION_ON_SMS;+100;hi".
     */
    private static String keyWithPhone(String action, String phoneNumber) {
        return (action + ";" + phoneNumber).trim();
    }

    private static String keyWithText(String action, String phoneNumber, String text) {
        return (action + ";" + phoneNumber + ";" + text).trim();
    }

    /**
     * Writes up to five history rows for one profile: debugText when not empty, the value passed
     * as messageType on its own, the contact key (stamped with the current clock instead of
     * nowTime), and the action;contact and action;contact;text keys that isTimeDifferenceValid
     * reads. insertResponseDataToTimeTable passes the message text as messageType and the message
     * type as debugText.
     */
    public static void insertKeysToTimeTable(String message, long nowTime, KeyToTimeTable mTbl, Profile profileData, String messageType,
            String formattedPhoneOrContactName, String actionOnKeyword, String debugText) {
        Logger.debug("StatusHandlerUtils", "insertKeysToTimeTable text=" + message
                + " key=" + messageType
                + " formattedNumberOrContactName=" + formattedPhoneOrContactName
                + " actionOnKeyword=" + actionOnKeyword);

        if (!TextUtils.isEmpty(debugText)) {
            mTbl.insertData(profileData.getId(), debugText, nowTime);
        }

        // write data about that number was on record
        mTbl.insertData(profileData.getId(), messageType, nowTime);
        // contact last data time
        mTbl.insertData(profileData.getId(), formattedPhoneOrContactName, System.currentTimeMillis());
        // on What Action...
        mTbl.insertData(profileData.getId(), keyWithPhone(actionOnKeyword, formattedPhoneOrContactName), nowTime);
        String phoneTextKey = keyWithText(actionOnKeyword, formattedPhoneOrContactName, message);
        mTbl.insertData(profileData.getId(), phoneTextKey, nowTime);
    }

    /**
     * Call replies store the number alone, which the respondOnce and respondAfter rules of
     * mustRespond read, and number;text, which its 20 000 ms check reads.
     */
    private void insertResponseKeys(String contactNameOrPhoneKey, int currentRespProfileId, String formattedNumber) {
        KeyToTimeTable mTbl = profileStore.getHistoryDao();

        String key = formattedNumber;
        mTbl.insertData(currentRespProfileId, key, System.currentTimeMillis());

        // WARNING! In time table it stores TEXT, not phone number!
        key = formattedNumber + ";" + contactNameOrPhoneKey;
        mTbl.insertData(currentRespProfileId, key, System.currentTimeMillis());
    }

    /**
     * Called once by the constructor; the fields hold the handler instances used by the instance
     * methods.
     */
    private void initServices(Context context) {
        this.context = context;
        profileStore = DbHandler.getInstance(context);
        contactManager = ContactsHandler.getInstance(this.context);
        notificationManager = NotificationHandler.getInstance(this.context);
    }

    /**
     * Names used in log lines only; 2 and unknown types give "UNKNOWN".
     */
    private static String messageTypeName(int messageType) {

        String text = "UNKNOWN";

        switch (messageType) {
            case 1:
                text = "SMS";
                break;
            case 3:
                text = "WHATSAPP";
                break;
            case 4:
                text = "WHATSAPP BUSINESS";
                break;
            case 5:
                text = "FACEBOOK";
                break;
            case 6:
                text = "GOOGLE VOICE";
                break;
            case 7:
                text = "HANGOUTS";
                break;
            case 8:
                text = "INSTAGRAM";
                break;
            case 9:
                text = "TELEGRAM";
                break;
            case 10:
                text = "LINKEDIN";
                break;
            case 11:
                text = "VIBER";
                break;
            case 12:
                text = "SKYPE";
                break;
            case 13:
                text = "LINE";
                break;
            case 14:
                text = "KAKAO_TALK";
                break;
            case 15:
                text = "SIGNAL";
                break;
            case 16:
                text = "DISCORD";
                break;
            case 17:
                text = "MS TEAMS";
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Action name used inside history keys; 2 and unknown types give "", so their keys start with
     * ";".
     */
    private static String actionForMessageType(int messageType) {

        String action = "";

        switch (messageType) {
            case 1:
                action = "com.zalneren.callsautoresponder.ACTION_ON_SMS";
                break;
            case 3:
                action = "com.zalneren.callsautoresponder.ACTION_ON_WHATSAPP";
                break;
            case 4:
                action = "com.zalneren.callsautoresponder.ACTION_ON_WHATSAPP_BUSINESS";
                break;
            case 5:
                action = "com.zalneren.callsautoresponder.ACTION_ON_FACEBOOK";
                break;
            case 6:
                action = "com.zalneren.callsautoresponder.ACTION_ON_GOOGLE_VOICE";
                break;
            case 7:
                action = "com.zalneren.callsautoresponder.ACTION_ON_HANGOUTS";
                break;
            case 8:
                action = "com.zalneren.callsautoresponder.ACTION_ON_INSTAGRAM";
                break;
            case 9:
                action = "com.zalneren.callsautoresponder.ACTION_ON_TELEGRAM";
                break;
            case 10:
                action = "com.zalneren.callsautoresponder.ACTION_ON_LINKEDIN";
                break;
            case 11:
                action = "com.zalneren.callsautoresponder.ACTION_ON_VIBER";
                break;
            case 12:
                action = "com.zalneren.callsautoresponder.ACTION_ON_SKYPE";
                break;
            case 13:
                action = "com.zalneren.callsautoresponder.ACTION_ON_LINE";
                break;
            case 14:
                action = "com.zalneren.callsautoresponder.ACTION_ON_KAKAO_TALK";
                break;
            case 15:
                action = "com.zalneren.callsautoresponder.ACTION_ON_SIGNAL";
                break;
            case 16:
                action = "com.zalneren.callsautoresponder.ACTION_ON_DISCORD";
                break;
            case 17:
                action = "com.zalneren.callsautoresponder.ACTION_ON_MS_TEAMS";
                break;
            default:
                break;
        }

        return action;
    }

    /**
     * An optional refresh runs first. Profile-management actions in the first chain are then
     * handled; DEFAULT_ON, ON, OFF, ALL_OFF and FINISHED return, while the others fall through to
     * the message chain, which matches none of them. Message actions read the sender number,
     * resolved to a contact for keyword and SMS intents, and go to the on*Action handlers.
     */
    public void handleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        Logger.log("StatusHandlerUtils", "StatusHandlerService onStartCommand action=" + action);

        long now = System.currentTimeMillis();
        // before start any operation
        // if it needs but was not, than make refresh here before all action
        if (intent.getBooleanExtra("need_check_refresh", false)) {
            int currentRespProfileId = DbHandler.getInstance(context).getCurrentWorkingProfileId();
            boolean refreshNeed = isRefreshNeeded(context, currentRespProfileId);

            if (refreshNeed) {
                refreshAllProfiles(context, now, -1, true);
            }
        }

        // Read after the optional refresh, so every branch sees the profile that the refresh left
        // current.
        int currentRespProfileId = profileStore.getCurrentWorkingProfileId();
        // The default profile is made active and started, then the listener gets the
        // status-activated message.
        if ("com.zalneren.callsautoresponder.ACTION_DEFAULT_ON".equals(action)) {
            int profileId = profileStore.getProfileDao().getDefaultProfileId();
            profileStore.getProfileDao().setActive(profileId, true);
            startProfile(profileId, currentRespProfileId, now, true);
            notifyUser(profileId, R.string.status_activated_and_run);
            return;
        } else if ("com.zalneren.callsautoresponder.ACTION_ON".equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            startProfile(profileId, currentRespProfileId, now, true);

            if (AppConfig.isResponderEnabled(context)) {
                refreshApplicationActiveNotification(context);
            } else if (AppConfig.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }

            SetProfile.refreshProfilesStatic();
            return;
        } else if ("com.zalneren.callsautoresponder.ACTION_RESEND".equals(action)) {
            long resendProfileId = intent.getLongExtra("profile_id", -1L);
            int statusId = intent.getIntExtra("run_id", -1);
            resendProfile(resendProfileId, statusId);
        } else if ("com.zalneren.callsautoresponder.ACTION_RESEND_ONE".equals(action)) { // this is resend of one message
            int resendSentId = intent.getIntExtra("sent_id", -1);
            long resendProfileId = intent.getLongExtra("profile_id", -1L);
            resendSentMessage(resendSentId, resendProfileId);
        } else if ("com.zalneren.callsautoresponder.ACTION_REFRESH_ALL".equals(action)) {
            // Purchase alarms are re-armed only when refreshAllProfilesAction was called with
            // appInBackground true.
            boolean refreshQueryAlarms = intent.getBooleanExtra("refresh_query_alarms", false);

            refreshAllProfiles(context, now, -1, true);
            SetProfile.refreshProfilesStatic();
            if (refreshQueryAlarms) {
                restartPurchaseAlarms();
            }

        } else if ("com.zalneren.callsautoresponder.ACTION_STOP_WORKING_NOT_RING_ACT".equals(action)) {
            // check if its working would stop working working profile
            if (currentRespProfileId < 0) {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "NO Working profile. Return.");
                }

                return;
            }
            // Stops the current profile without picking a replacement and without touching the
            // ringer.
            profileStore.getActiveProfileTimeDao().deleteByProfileId(currentRespProfileId);
            removeCurrentProfile(context, currentRespProfileId);
            SetProfile.refreshProfilesStatic();
        } else if ("com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF".equals(action)) {
            int profileId = profileStore.getProfileDao().getDefaultProfileId();

            // deactivateProfileAction picks a successor when the default profile was the current
            // one.
            deactivateProfileAction(profileId, currentRespProfileId, now);

            notifyUser(profileId, R.string.status_deactivated);
        } else if ("com.zalneren.callsautoresponder.ACTION_OFF".equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            deactivateProfileAction(profileId, currentRespProfileId, now);
            SetProfile.refreshProfilesStatic();
            return;
        } else if ("com.zalneren.callsautoresponder.ACTION_START_WORKING".equals(action)) {
            int starId = intent.getIntExtra("profile_id", -1);
            Profile startedProfile = profileStore.getProfile(starId, true);

            startWorkActiveProfile(context, currentRespProfileId, startedProfile);

            SetProfile.refreshProfilesStatic();
        } else if ("com.zalneren.callsautoresponder.ACTION_STOP_WORKING".equals(action)) {
            //check if its working would stop working profile
            String deviceName = intent.getStringExtra("device_name");
            int foundId = profileStore.getProfileDao().getProfileIdByDevice(deviceName);
            stopWorkActiveProfile(context, currentRespProfileId, foundId);

            // refreshAllProfiles is told not to touch the ringer, so the settings of the stopped
            // profile and of the one that took over are compared here instead.
            int appSwitchProfileId = refreshAllProfiles(context, now, foundId, false);
            SharedPreferenceData oldSettData = foundId == -1 ? null : new SharedPreferenceData(context, foundId);
            SharedPreferenceData newSettData = appSwitchProfileId != -1 ? new SharedPreferenceData(context, appSwitchProfileId) : null;
            restoreRingerOnProfileChange(context, oldSettData, newSettData);
            SetProfile.refreshProfilesStatic();
        } else if ("com.zalneren.callsautoresponder.ACTION_ALL_OFF".equals(action)) {
            int status = intent.getIntExtra("status_type", -1);

            actionAllOff(status);

            SetProfile.refreshProfilesStatic();
            return;
        } else if ("com.zalneren.callsautoresponder.ACTION_FINISHED".equals(action)) {
            // profile_id holds the id of the profile whose run finished.
            int runId = intent.getIntExtra("profile_id", -1);
            int profileState = intent.getIntExtra("status_type", -1);
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "ACTION_FINISHED profileId=" + runId + " profileType=" + profileState);
            }

            // A repeating profile is rescheduled: the current one is stopped until its next
            // window, and a type 2 one only loses its working flag. A profile that does not repeat
            // is deactivated and its alarms cancelled.
            boolean profileRunAgain = runProfileRepeat(context, runId);
            if (!profileRunAgain) {
                deactivateProfile(context, runId, true);
            } else {
                if (currentRespProfileId == runId) {
                    profileStore.getActiveProfileTimeDao().deleteByProfileId(currentRespProfileId);
                    removeCurrentProfile(context, currentRespProfileId);
                } else if (profileState == 2) {
                    profileStore.getProfileDao().setWorkingNow(runId, false);
                }
            }

            if (AppConfig.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }

            Profile sentProfile = profileStore.getProfile(runId, false);
            // The alarm appears only when the app may set alarms and the profile asks for one: as
            // an AlarmDialog activity below Android 10, and through AlarmNotificationService from
            // Android 10 on, where activity starts from the background are restricted.
            if (sentProfile != null && AppConfig.canSetAlarm(context) && sentProfile.isNeedAlarm()) {
                Logger.log("StatusHandlerUtils", "need show Alarm");

                Status status = sentProfile.getStatus();
                String title = status == null ? "" : sentProfile.getStatus().getName();
                title = context.getResources().getString(R.string.alarm_title).replace("%s",
                        title != null ? title : ""
                        );

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent showIntent = new Intent(context, AlarmDialog.class);
                    showIntent.putExtra("alarm_title", title);
                    showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(showIntent);
                } else {
                    AlarmNotificationService.Companion.createShowIntent(context, title);
                }

            }

            // For type 1, another responder profile may take over; the ringer settings of the
            // finished and the new profile are compared here because refreshAllProfiles runs with
            // restoreRinger false.
            if (profileState == 1) {
                int appSwitchProfileId = refreshAllProfiles(context, now, runId, false);
                SharedPreferenceData oldSettData = runId == -1 ? null : new SharedPreferenceData(context, runId);
                SharedPreferenceData newSettData = appSwitchProfileId != -1 ? new SharedPreferenceData(context, appSwitchProfileId) : null;
                restoreRingerOnProfileChange(context, oldSettData, newSettData);
            }

            SetProfile.refreshProfilesStatic();
            ReportsList.callNoop();
            return;
        }

        String senderNumber = intent.getStringExtra("phone_number");

        // Only SMS and keyword intents get the sender resolved, since their sender value may be a
        // contact label; other actions use the number as sent.
        boolean needResolveContact = "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD".equals(action)
                || "com.zalneren.callsautoresponder.ACTION_ON_SMS".equals(action);

        //find contact name and phone
        if (needResolveContact) {
            String[] senderData = resolvePhoneAndName(context, senderNumber, senderNumber);
            String senderPhone = senderData[0];
            String senderName = senderData[1];

            // When no phone can be resolved but a name is known, the value
            // getContactIdByDisplayName returns for that name is used as the sender from here on.
            if (TextUtils.isEmpty(senderPhone) && !TextUtils.isEmpty(senderName)) {
                senderPhone = ContactsHandler.getContactIdByDisplayName(context, senderName);
            }
            senderNumber = senderPhone;
        }
        if ("com.zalneren.callsautoresponder.ACTION_ON_RING".equals(action)) {
            onRingAction(senderNumber);
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_MISSED_CALL".equals(action)) {
            onMissedCallAction(senderNumber);
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_INCOMING_CALL_ENDED".equals(action)) {
            onIncomingCallEndedAction(senderNumber);
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_STOP_CALL".equals(action)) {
            onStopCallAction();
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_KEYWORD".equals(action)) {
            String text = intent.getStringExtra("message_text");
            SharedPreferenceData settData = new SharedPreferenceData(context, -1);

            ArrayList<Profile> keywordProfiles = profileStore.getProfileDao().getWorkingProfilesByType(3);

            boolean mustRefresh = isRefreshKeywordsNeeded(context, keywordProfiles);

            if (mustRefresh) {
                refreshAllProfiles(context, now, -1, true);
            }

            // The media call runs when a keyword profile is working, no keyword profile replied to
            // this SMS and ringerOff is set in the id -1 settings.
            if (profileStore.getProfileDao().hasWorkingNowProfile(3)
                    && !onKeywordSmsAction(senderNumber, text) && settData.ringerOff) {
                MediaService.startMediaPlayer(context, 5, 2, false);
            }
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_SMS".equals(action)) {
            SharedPreferenceData settData = new SharedPreferenceData(context, currentRespProfileId);

            String text = intent.getStringExtra("message_text");

            // don't respond
            if (currentRespProfileId != -1 && settData.ttsOnlyNoRespond) {
                // Speech-only: the key "number;text" keeps the same SMS from being spoken twice
                // within 20 000 ms, and it is stored only when the speech ran.
                KeyToTimeTable mTbl = profileStore.getHistoryDao();
                String key = CallsAutoresponderApplication.formatPhoneNumber(senderNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                        + ";" + text;
                long currentTime = System.currentTimeMillis();
                if (!mTbl.wasRespondedWithin(key, currentTime, 20000L)) {
                    speakSms(settData, senderNumber, text);
                    mTbl.insertData(currentRespProfileId, key, currentTime);
                }
            } else {
                // Speech follows only when respondToPhone actually sent a reply.
                boolean imported = onSmsAction(senderNumber, text, false);
                if (imported) {
                    speakSms(settData, senderNumber, text);
                }
            }
        } else if ("com.zalneren.callsautoresponder.ACTION_LOAD_MMS".equals(action)) {
            String contentLocation = intent.getStringExtra("mms_content_location");
            downloadMmsContent(senderNumber, contentLocation);
        } else if ("com.zalneren.callsautoresponder.ACTION_ON_MMS".equals(action)) {
            // For MMS the keyword profiles are only refreshed here; keyword replies come from the
            // separate ACTION_ON_KEYWORD intent that mmsRespondAction sends.
            if (AppConfig.hasKeywords(context)) {
                ArrayList<Profile> workingProfilersGon = profileStore.getProfileDao().getWorkingProfilesByType(3);
                if (isRefreshKeywordsNeeded(context, workingProfilersGon)) {
                    refreshAllProfiles(context, now, -1, true);
                }
            }

            if (currentRespProfileId != -1) {
                // speakMms checks by itself whether reading aloud is on; speech-only mode then
                // skips the reply.
                SharedPreferenceData settData = new SharedPreferenceData(context, currentRespProfileId);

                // if don't need respond, just speak
                speakMms(settData, senderNumber);
                if (settData.ttsOnlyNoRespond) {
                    return;
                }
            }

            // MMS replies reuse the SMS flow with the fixed text "MMS".
            onSmsAction(senderNumber, "MMS", intent.getBooleanExtra("is_group", false));
        } else if ("com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE".equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            if (profileId != -1 && currentRespProfileId == profileId) {
                profileStore.getProfile(profileId, false);
            }
        } else if ("com.zalneren.callsautoresponder.ACTION_INCREMENT_WIDGET".equals(action)) {
            long sendingId = intent.getLongExtra("sending_msg_id", -1L);
            incrementAndUpdateWidget(context, sendingId);
        } else if ("com.zalneren.callsautoresponder.ACTION_SEND_TEST".equals(action)) {
            int statusId = intent.getIntExtra("status_id", -1);
            sendTestSms(statusId, senderNumber);
        } else if ("turn_off_debug".equals(action)) {
            notificationManager.stopDebugNotification();
            Logger.stopDebug();
        }
    }

    /**
     * Sends a status's message to one recipient as a test. Each call creates a new active profile
     * carrying the status and today's date, and that profile's id and run id tag the sending row
     * that ResponseHandler then sends. A null status or message ends the call silently.
     */
    private void sendTestSms(int statusId, String recipient) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "sendTestSms statusId=" + statusId + " phoneNumber=" + recipient);
        }

        Status status = profileStore.getStatus(statusId, false);
        if (status == null) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "sendTestSms status null. return.");
            }

            return;
        }

        Message sentMessageData = status.getMessage();
        if (sentMessageData == null) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "sendTestSms sentMsg null. return.");
            }

            return;
        }

        // Time is used only to get today's day, month and year for formatDayMonthYear.
        Time mCalendar = new Time(Time.getCurrentTimezone());
        mCalendar.setToNow();

        // insert data to DB sent DB table
        Profile testProfile = new Profile();
        testProfile.setStatusType(
                status.getType()
        );

        String dateText = ScheduleUtils.formatDayMonthYear(mCalendar.monthDay, mCalendar.month, mCalendar.year);
        testProfile.setStartDate(dateText);
        testProfile.setStatus(status);
        testProfile.setActive(true);
        long profileId = profileStore.getProfileDao().createProfile(testProfile);

        SendingDao sendDataTbl = profileStore.getSendingDao();
        // inserts respond record and returns row id as a report
        long sendingId = sendDataTbl.addTestMessage((int) profileId,
                testProfile.getLastRunId(),
                status.getType(),
                status.getName(),
                null, sentMessageData.getType(), recipient, status.getMessageId());

        ResponseHandler.sendResponse(context, sendingId);
    }

    /**
     * Stops any player MediaService started on ring, then answers with the fixed text "Missed
     * call", which also becomes part of the history key.
     */
    public void onMissedCallAction(String phoneNumber) {
        Logger.log("StatusHandlerUtils", "onMissedCallAction : " + phoneNumber);

        MediaService.stopMediaPlayer(context);
        respondToPhone(phoneNumber, "Missed call", false, CallType.MISSED_CALL);
    }

    /**
     * Answered calls use the text "Incoming call"; isCallTypeAllowed lets them through only with
     * respondEvenCallAnswered on.
     */
    public void onIncomingCallEndedAction(String formattedNumber) {
        Logger.log("StatusHandlerUtils", "onIncomingCallEndedAction phoneNumber=" + formattedNumber);

        respondToPhone(formattedNumber, "Incoming call", false, CallType.ANSWERD_CALL);
    }

    /**
     * Returns false when keywords are disabled or no working keyword profile replied.
     */
    public boolean onKeywordSmsAction(String phoneNumber, String text) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "onKeywordSmsAction phoneNumber=" + phoneNumber + " text=" + text);
        }

        boolean isKeywordProfileWork = false;
        if (AppConfig.hasKeywords(context)) {
            isKeywordProfileWork = onKeywordProfileSmsAction(text, phoneNumber);
        }
        Logger.log("StatusHandlerUtils", "isKeywordProfileWork=" + isKeywordProfileWork);
        return isKeywordProfileWork;
    }

    /**
     * Needs a working profile and a sender number. Senders in the type 1 contact list trigger
     * MediaService sound or vibration according to the profile's ringer settings, and the normal
     * reply decision still applies to them afterwards.
     */
    public boolean onSmsAction(String phoneNumber, String messageText, boolean isGroup) {
        Logger.log("StatusHandlerUtils", "onSmsAction : phoneNumber=" + phoneNumber + " isGroup=" + isGroup);

        DbHandler dbHandler = profileStore;
        Profile profileData = dbHandler.getProfile(dbHandler.getCurrentWorkingProfileId(), false);
        if (profileData == null) {
            Logger.log("StatusHandlerUtils", "NO working profile -> NO response.");
            return false;
        }
        SharedPreferenceData settData = new SharedPreferenceData(context, profileData.getId());

        if (TextUtils.isEmpty(phoneNumber)) {
            Logger.log("StatusHandlerUtils", "Ignore SMS. NO response.");
            return false;
        } else {

            boolean inEmergency = isNumberInEmergencyList(context, phoneNumber, profileData);

            if (inEmergency) {
                if (settData.turnOffRinger) {
                    MediaService.startMediaPlayer(context, 5, 2, false);
                }
                if (settData.vibrateOff) {
                    MediaService.startVibrate(context, false);
                }
            }
        }

        return respondToPhone(phoneNumber, messageText, isGroup, CallType.SMS);
    }

    public void onStopCallAction() {
        // stop media player
        MediaService.stopMediaPlayer(context);
    }

    /**
     * Uses the same contact-list check as onSmsAction, with the MediaService arguments for a
     * ringing call. With no working profile, isNumberInEmergencyList gets null and returns false.
     */
    public void onRingAction(String phoneNumber) {
        int currentRespProfileId = profileStore.getCurrentWorkingProfileId();
        SharedPreferenceData settData = new SharedPreferenceData(context, currentRespProfileId);
        Profile profileData = profileStore.getProfile(currentRespProfileId, false);

        Logger.log("StatusHandlerUtils", "---- onRingAction needSilent=" + settData.turnOffRinger + " needVibrateOff=" + settData.vibrateOff);
        boolean inPersonalizedList = isNumberInEmergencyList(context, phoneNumber, profileData);
        if (inPersonalizedList) {
            Logger.log("StatusHandlerUtils", "---- isNumberInEmergencyList TRUE");

            if (settData.turnOffRinger) {
                MediaService.startMediaPlayer(context, 2, 1, true);
            }
            if (settData.vibrateOff) {
                MediaService.startVibrate(context, true);
            }
        } else {
            Logger.log("StatusHandlerUtils", "---- isNumberInEmergencyList FALSE");
        }
    }

    /**
     * Deactivates every profile of the given type with its alarms cancelled, undoes the ringer
     * change of those that were working, and deletes the last run's sent messages of type 2
     * profiles. Notifications are then cleared for type 3 or refreshed for type 1.
     */
    private void actionAllOff(int statusType) {
        Logger.log("StatusHandlerUtils", "actionAllOff type=" + statusType);
        ArrayList<Profile> profiles = profileStore.getProfileDao().getProfilesByType(statusType);

        for (Profile nextProfile : profiles) {
            deactivateProfile(context, nextProfile.getId(), true);
            if (nextProfile.isWorkingNow()) {
                SharedPreferenceData settData = new SharedPreferenceData(context, nextProfile.getId());
                restoreRingerAndVibration(context, settData);
            }
            if (nextProfile.getStatusType() == 2) {
                profileStore.getSendingDao().deleteSentMessagesByRunId(nextProfile.getId(), nextProfile.getLastRunId());
            }
        }

        if (statusType == 3) {
            notificationManager.deleteApplicationActiveNotification();
            notificationManager.removeKeywordNotification();
        } else if (statusType == 1) {
            refreshApplicationActiveNotification(context);
        }
    }

    /**
     * A null profile, the profile already current, a working Bluetooth profile, or an inactive
     * profile stops the start. Type 2 goes to the sender path; default, manual and Bluetooth
     * profiles get an open-ended times row and start now; scheduled ones are prepared and run
     * through activateStatusProcess, and are deactivated when it finds no window.
     */
    private void startProfile(int profileId, int currentRespProfileId, long nowTime, boolean resetRingerAndVibration) {

        // if already was started this profile...
        Profile profileData = profileStore.getProfile(profileId, true);
        if (profileData == null || currentRespProfileId == profileId) {
            Logger.log("StatusHandlerUtils", "Profile " + profileId + " is null. Or this profile already run. Don't start.");
            return;
        }

        if (currentRespProfileId != -1) {
            Profile activeProfile = profileStore.getProfile(currentRespProfileId, false);
            // A working Bluetooth profile keeps priority, and this path cannot replace it.
            if (activeProfile.isBluetooth() && activeProfile.isWorkingNow()) {
                Logger.debug("StatusHandlerUtils", "Current working bluetooth profile. Don't start.");
                return;
            }
        }

        if (!profileData.isActive()) {
            Logger.log("StatusHandlerUtils", "Profile " + profileId + " not active. Don't start.");
            return;
        }


        if (profileData.getStatus().getType() == 2) {
            activateSenderStatusProcess(context, profileData, nowTime);
            SetProfile.refreshProfilesStatic();
            return;
        }

        // if this is not fixed time... its mean - never ended
        boolean fixedTime = profileData.isDefault()
                || profileData.isManual()
                || profileData.isBluetooth();

        if (fixedTime) {
            ActiveProfileTimes times = new ActiveProfileTimes(nowTime, Long.MAX_VALUE, profileData.getId(), false);
            profileStore.getActiveProfileTimeDao().insert(times);
            activateStatusNow(context, profileData, currentRespProfileId, resetRingerAndVibration);
        } else {
            profileStore.getProfileDao().prepareProfile(profileData.getId());
            if (activateStatusProcess(context, profileData, currentRespProfileId, true, resetRingerAndVibration) == -1) {
                deactivateProfile(context, profileId, true);
            }
        }
    }

    /**
     * For the current profile: full deactivation, refreshAllProfiles to find a successor, then one
     * ringer decision between the two. For any other profile, only the active and working flags
     * change and notifications are refreshed, with no alarm cancelling. Type 2 profiles also lose
     * the sent messages of their last run.
     */
    private void deactivateProfileAction(int profileId, int currentRespProfileId, long nowTime) {
        Profile profile = profileStore.getProfile(profileId, false);
        Logger.log("StatusHandlerUtils", "ACTION_OFF profileId=" + profileId);
        boolean needRefreshAll = profileId == currentRespProfileId;

        if (currentRespProfileId == profileId) {
            // if this is current active - do clean current status
            deactivateProfile(context, profileId, true);
        } else {
            profileStore.getProfileDao().setActive(profileId, false);
            profileStore.getProfileDao().setWorkingNow(profileId, false);
        }

        if (!needRefreshAll) {
            if (AppConfig.isResponderEnabled(context)) {
                refreshApplicationActiveNotification(context);
            } else if (AppConfig.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }
        } else {
            int changedProfileId = refreshAllProfiles(context, nowTime, profileId, false);

            SharedPreferenceData oldSettData = profileId == -1 ? null : new SharedPreferenceData(context, profileId);
            SharedPreferenceData newSettData = changedProfileId != -1 ? new SharedPreferenceData(context, changedProfileId) : null;
            restoreRingerOnProfileChange(context, oldSettData, newSettData);
        }

        // delete statuses
        if (profile != null && profile.getStatusType() == 2) {
            profileStore.getSendingDao().deleteSentMessagesByRunId(profileId, profile.getLastRunId());
        }
    }

    /**
     * Re-arms purchase query alarms: one per stored billing record with a positive timestamp, and
     * one 240 000 ms (4 minutes) after the saved sku_refresh_time with record id 0. Nothing
     * happens without keywords.
     */
    private void restartPurchaseAlarms() {
        if (!AppConfig.hasKeywords(context)) {
            return;
        }

        Logger.log("StatusHandlerUtils", "restartPurchasesAlarms");
        List<KeywordBillingData> resultDataDTList = DbHandler.getInstance(context).getResultDao().getAll();

        for (KeywordBillingData nextData : resultDataDTList) {
            // set alarm
            if (nextData.getTimestamp() > 0L) {
                UpdateReceiver.setKeywordQueryAlarm(context, nextData.getTimestamp(), nextData.getRecordId());
            }
        }

        SettingsHandler mPrefs = SettingsHandler.getInstance(context);
        long skuRefreshTime = mPrefs.getLong("sku_refresh_time", 0L);

        if (skuRefreshTime > 0L) {
            UpdateReceiver.setKeywordQueryAlarm(context, skuRefreshTime + 4 * 60 * 1000L, 0);
        }
    }

    /**
     * Speaks received_sms_from, the sender, text_is and the text when reading aloud is on or the
     * profile is speech-only. The sender is the contact name when found, the number otherwise, or
     * the unknown-number string for an empty sender.
     */
    private void speakSms(SharedPreferenceData settData, String senderNumber, String text) {
        Logger.log("StatusHandlerUtils", "speechSms : readIncomingMessage=" + settData.readOutIncoming + " getReadSms=" + AppConfig.isReadSmsEnabled(context) + "phoneNumber=" + senderNumber + " message=" + text);
        if (shouldReadAloud(context, settData.readOutIncoming)
                || settData.ttsOnlyNoRespond) {

            String name = getDisplayPhoneName(senderNumber);

            StringBuffer toSpeach = new StringBuffer();
            toSpeach.append(context.getString(R.string.received_sms_from)).
                    append(name).
                    append(context.getString(R.string.text_is)).
                    append(" ").
                    append(text);

            TextToSpeachService.speak(context, settData.speechRate, toSpeach.toString());
        }
    }

    /**
     * Uses the same conditions as speakSms, but only the sender is spoken, not the content.
     */
    private void speakMms(SharedPreferenceData settData, String senderNumber) {
        Logger.log("StatusHandlerUtils", "speechMms : readIncomingMessage=" + settData.readOutIncoming + " getReadSms=" + AppConfig.isReadSmsEnabled(context) + "phoneNumber=" + senderNumber);
        if ((shouldReadAloud(context, settData.readOutIncoming)
                || settData.ttsOnlyNoRespond)) {

            String name = getDisplayPhoneName(senderNumber);

            StringBuffer toSpeach = new StringBuffer();
            toSpeach.append(context.getResources().getString(R.string.mms_received_message)).append(name);

            TextToSpeachService.speak(context, settData.speechRate, toSpeach.toString());
        }
    }

    private String getDisplayPhoneName(String senderNumber) {
        String name = senderNumber;
        if (TextUtils.isEmpty(senderNumber)) {
            name = context.getString(R.string.unknown_number);
        } else {
            String contactName = ContactsHandler.getDisplayNameByPhoneNumber(context, senderNumber);
            if (contactName != null) {
                name = contactName;
            }
        }

        return name;
    }

    /**
     * Walks the profiles and removes one occurrence of each profile's id from a copy of the keys,
     * stopping at the first id that is not among the remaining keys; true when no key is left.
     * Examples: keys [4,7] with profiles [4] give false, keys [4] with [4,9] give true, and keys
     * [4,4] with [4] give false.
     */
    private static boolean isIdEquals(ArrayList<Integer> workingProfilesKeys, ArrayList<Profile> workingProfilersGon) {
        ArrayList<Integer> workingProfilesKeysTemp = new ArrayList<>(workingProfilesKeys);
        for (Profile nextProfile : workingProfilersGon) {
            if (!workingProfilesKeysTemp.contains(nextProfile.getId())) {
                break;
            }

            workingProfilesKeysTemp.remove(Integer.valueOf(nextProfile.getId()));
        }

        boolean result = workingProfilesKeysTemp.isEmpty();
        Logger.log("StatusHandlerUtils", "isIdEquals " + result);
        return result;
    }

    /**
     * True when the number belongs to any type 1 contact of the profile's status, asked of
     * ContactsHandler contact by contact; an empty number, a null profile, a null status or a null
     * list give false.
     */
    private static boolean isNumberInEmergencyList(Context context, String phoneNumber, Profile currentRespProfile) {
        boolean inPersonalizedList = false;
        if (!TextUtils.isEmpty(phoneNumber) && currentRespProfile != null) {
            Status status = currentRespProfile.getStatus();

            if (status == null) {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "isNumberInEmergencyList for status NULL");
                }
                return false;
            }
            ArrayList<ContactData> emergencyArray = status.getContactsByType(1);

            if (emergencyArray != null) {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "isNumberInEmergencyList List size=" + emergencyArray.size());
                }
                for (ContactData contactData : emergencyArray) {
                    if (Logger.isDebug) {
                        Logger.log("StatusHandlerUtils", "isNumberInEmergencyList next " + contactData.getDisplayName());
                    }
                    boolean result = ContactsHandler.getInstance(context).hasNumberForContact(contactData.getContactId(), phoneNumber);

                    if (result) {
                        inPersonalizedList = true;
                        break;
                    }
                }
            } else {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "isNumberInEmergencyList List is null");
                }
            }

            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "isNumberInEmergencyList " + phoneNumber + " : " + inPersonalizedList);
            }
        } else {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "Return. phoneNumber=" + phoneNumber + " currentRespProfile=" + currentRespProfile);
            }
        }

        return inPersonalizedList;
    }

    /**
     * A type is enabled only when its app-wide switch and the status flag are both on, so a null
     * profile or status blocks every type except 4, which is also enabled whenever the app runs as
     * a WhatsApp-only responder. Type 2 and unknown types are never enabled.
     */
    private static boolean isMessageTypeEnabled(Context context, Profile profile, int messageType) {
        Status status;
        if (profile == null) {
            status = null;
        } else {
            status = profile.getStatus();
        }

        switch (messageType) {
            case 1:
                return AppConfig.isSmsResponderEnabled(context) && status != null && status.isRespondToSms();
            case 3:
                return AppConfig.isWhatsappResponderEnabled(context) && status != null && status.isRespondToWhatsapp();
            case 4:
                return AppConfig.isWhatsappOnlyResponder(context)
                        || (AppConfig.isWhatsappBusinessResponderEnabled(context) && status != null && status.isRespondToWhatsappBusiness());
            case 5:
                return AppConfig.isFacebookResponderEnabled(context) && status != null && status.isRespondToFacebook();
            case 6:
                return AppConfig.isGoogleVoiceEnabled(context) && status != null && status.isRespondToGoogleVoice();
            case 7:
                return AppConfig.isHangoutsEnabled(context) && status != null && status.isRespondToHangouts();
            case 8:
                return AppConfig.isInstagramEnabled(context) && status != null && status.isRespondToInstagram();
            case 9:
                return AppConfig.isTelegramEnabled(context) && status != null && status.isRespondToTelegram();
            case 10:
                return AppConfig.isLinkedinEnabled(context) && status != null && status.isRespondToLinkedin();
            case 11:
                return AppConfig.isViberEnabled(context) && status != null && status.isRespondToViber();
            case 12:
                return AppConfig.isSkypeEnabled(context) && status != null && status.isRespondToSkype();
            case 13:
                return AppConfig.isLineEnabled(context) && status != null && status.isRespondToLine();
            case 14:
                return AppConfig.isKakaoTalkEnabled(context) && status != null && status.isRespondToKakaoTalk();
            case 15:
                return AppConfig.isSignalEnabled(context) && status != null && status.isRespondToSignal();
            case 16:
                return AppConfig.isDiscordEnabled(context) && status != null && status.isRespondToDiscord();
            case 17:
                return AppConfig.isMsTeamsEnabled(context) && status != null && status.isRespondToMsTeams();
            default:
                Logger.debug("StatusHandlerUtils", "Unknown message type " + messageType + " don't respond.");
                return false;
        }
    }

    /**
     * Checked in order: respondOnce with the key ever stored; a repeat within respondAfter minutes
     * (20 000 ms when respondAfter is 0, 300 000 ms when it is 5); a blocked number; then the
     * contacts-only and non-contacts-only switches, which cancel each other when both are set.
     */
    private static boolean mustKeywordRespond(KeyToTimeTable mTbl, SharedPreferenceData settData, ContactsHandler contactManager,
            long nowTime, int messageType, Profile profileData, String formattedNumber, String key, String keywords) {
        if (settData.respondOnce
                && mTbl.containsKey(key)) {
            Logger.log("StatusHandlerUtils", "Phone=" + formattedNumber + " received answer on keyword=" + keywords + " before. Only once ON. Not need send.");
            return false;
        }

        int respondAfter = settData.respondAfter;
        if (mTbl.wasRespondedWithin(key, nowTime, respondAfter == 0 ? 20000L : respondAfter * 60000)) {
            Logger.log("StatusHandlerUtils", "Phone=" + formattedNumber + " received answer on keyword=" + keywords + " before. MinTimeDiff. Not need send.");
            // to prevent too often keyword send
            return false;
        }

        // if this number is blocked - don't respond
        boolean isBlocked = isNumberBlocked(formattedNumber, profileData);
        if (isBlocked) {
            Logger.log("StatusHandlerUtils", "This number is blocked. Do nothink.");
            return false;
        }

        if (settData.onlyContacts && !settData.onlyNonContacts && !contactManager.isContactExists(formattedNumber)) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "This number isn't in the contacts. REplay on Contacts only. Do nothink.");
            }
            return false;
        }

        if (settData.onlyNonContacts && !settData.onlyContacts && contactManager.isContactExists(formattedNumber)) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "This number in the contacts. Ignore all contacts. Do nothink.");
            }
            return false;
        }

        Logger.log("StatusHandlerUtils", "mustKeywordRespond return true");
        return true;
    }

    /**
     * The first failing rule returns false. contactName carries the event text here ("Missed
     * call", "Incoming call" or the SMS text), so the 20 000 ms check matches the number;text key
     * that insertResponseKeys writes after a reply. respondAfter is used as minutes without a 20
     * 000 ms fallback, and the length limits compare the full formatted length, '+' and spaces
     * included.
     */
    private static boolean mustRespond(Context context,
            long nowTime, Profile profileData, String phone, String contactName, boolean isGroup, CallType callType) {

        KeyToTimeTable mTbl = DbHandler.getInstance(context).getHistoryDao();
        ContactsHandler contactManager = ContactsHandler.getInstance(context);
        SharedPreferenceData settData = new SharedPreferenceData(context, profileData.getId());

        String contactNameOrPhoneKey = phone + ";" + contactName;

        Logger.log("StatusHandlerUtils", "mustRespond settData.onlyOnce=" + settData.respondOnce + " isGroup=" + isGroup + " callType=" + callType.name());

        boolean mustRespond = true;
        if (TextUtils.isEmpty(phone)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "Phone number is empty. Do nothink.");

        } else if (isNumberBlocked(phone, profileData)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number is blocked. Do nothink.");

        } else if (settData.onlyPersonalized && !isNumberInPersonalizedList(contactManager, phone, profileData)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number not in personilisez list. Respond Only on personilized. Do nothink.");
            // if this number is in emergency List, no respond because call responder turn it down
        } else if (settData.notRespondToEmergency && isNumberInEmergencyList(context, phone, profileData)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number in emergency list. Don't respond on emergency numbers. Do nothink.");

        } else if (settData.respondOnce
                && mTbl.containsKey(phone)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number was responded before. Do nothink.");

        } else if (mTbl.wasRespondedWithin(contactNameOrPhoneKey, nowTime, 20000L)) {
            mustRespond = false;

            Logger.log("StatusHandlerUtils", "This number was responded with time difference < min.");

        } else if (mTbl.wasRespondedWithin(phone, nowTime, settData.respondAfter * 60000)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number was responded with time difference < min.");

        } else if (settData.onlyContacts && !settData.onlyNonContacts && !contactManager.isContactExists(phone)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number isn't in the contacts. REplay on Contacts only. Do nothink.");

        } else if (settData.onlyNonContacts && !settData.onlyContacts && contactManager.isContactExists(phone)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number in the contacts. Ignore all contacts. Do nothink.");

        } else if (settData.shortNumberLength > 0 && phone.length() < settData.shortNumberLength) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number too short. Do nothink. shorterDigits : " + settData.shortNumberLength + " number digits : " + phone.length());

        } else if (settData.longNumberLength > 0 && phone.length() > settData.longNumberLength) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number too long. Do nothink. longerDigits : " + settData.longNumberLength + " number digits : " + phone.length());

        } else if (!isCallTypeAllowed(profileData, callType, settData)) {
            Logger.log("StatusHandlerUtils", "This profile don't answer on calls type " + callType.name() + ". Do nothink.");
            mustRespond = false;

        } else if (isGroup && !settData.respondToSmsGroup) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This profile don't answer on SMS/MMS group. Do nothink.");

        }
        Logger.log("StatusHandlerUtils", "mustRespond : " + mustRespond);
        return mustRespond;
    }

    /**
     * Checked in order, and the first failure returns false. The history key is the number, or the
     * name when no number is known. The contact and length rules skip groups, and the length
     * counts characters after a leading '+', so "+1 555" counts as 5. Email-like names are refused
     * only with dontRespondToEmailBySms on.
     */
    private static boolean mustMessageRespond(Context context, SharedPreferenceData settData,
            long nowTime, int messageType, String formattedNumber, String contactName, String message, Profile profileData,
            boolean isGroup) {
        boolean mustRespond = true;

        KeyToTimeTable mTbl = DbHandler.getInstance(context).getHistoryDao();
        String key = TextUtils.isEmpty(contactName) ? "" : contactName;
        key = TextUtils.isEmpty(formattedNumber) ? key : formattedNumber;

        ContactsHandler contactManager = ContactsHandler.getInstance(context);
        final int phoneBuffDigitsLength;
        if (TextUtils.isEmpty(formattedNumber)) {
            phoneBuffDigitsLength = 0;
        } else {
            phoneBuffDigitsLength = formattedNumber.startsWith("+") ? formattedNumber.length() - 1 : formattedNumber.length();
        }

        Logger.log("StatusHandlerUtils", "mustMessageRespond messageType=" + messageType + " " + settData.toString());

        // The WhatsApp group check is here; isGroupTypeAllowed covers Business, Facebook, Viber
        // and Signal groups.
        if (isGroup && !settData.respondToWhatsappGroup && messageType == 3) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to whatsapp group. Do nothink.");
        } else if (!isGroupTypeAllowed(settData, messageType, isGroup)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to group mesage of this type.");
        } else if (isNumberBlocked(formattedNumber, profileData)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number is blocked. Do nothink.");
        } else if (settData.onlyPersonalized && !isNumberInPersonalizedList(contactManager, formattedNumber, profileData)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number not in personilisez list. Respond Only on personilized. Do nothink.");
        } else if (settData.respondOnce
                && mTbl.containsKey(key)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number was responded before. Do nothink.");
        } else if (mTbl.wasRespondedWithin(key, nowTime, settData.respondAfter * 60000)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number was responded with time difference < min.");
        } else if (!isGroup && settData.onlyContacts && !settData.onlyNonContacts && !contactManager.isContactExists(formattedNumber)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number isn't in the contacts. REplay on Contacts only. Do nothink.");
        } else if (!isGroup && settData.onlyNonContacts && !settData.onlyContacts && contactManager.isContactExists(formattedNumber)) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number in the contacts. Ignore all contacts. Do nothink.");
        } else if (!isGroup
                && !TextUtils.isEmpty(formattedNumber)
                && settData.ignoreShortNumbers && settData.shortNumberLength > 0
                && phoneBuffDigitsLength < settData.shortNumberLength) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number too short. Do nothink. shorterDigits : " + settData.shortNumberLength + " number digits : " + phoneBuffDigitsLength);

        } else if (!isGroup
                && !TextUtils.isEmpty(formattedNumber)
                && settData.ignoreLongNumbers && settData.longNumberLength > 0
                && phoneBuffDigitsLength > settData.longNumberLength) {
            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This number too long. Do nothink. longerDigits : " + settData.longNumberLength + " number digits : " + phoneBuffDigitsLength);

        } else if (!TextUtils.isEmpty(contactName)
                && settData.dontRespondToEmailBySms
                && isEmailAddress(contactName)) {

            mustRespond = false;
            Logger.log("StatusHandlerUtils", "This contactName is email. Dont reply to emails.");

        }

        Logger.log("StatusHandlerUtils", "mustMessageRespond : " + mustRespond);

        return mustRespond;
    }

    /**
     * A group message is refused only for types 4, 5, 11 and 15 when that type's group switch is
     * off; every other combination is allowed.
     */
    private static boolean isGroupTypeAllowed(SharedPreferenceData settData, int messageType, boolean isGroup) {
        boolean allowed = true;
        if (isGroup && (!settData.respondToWhatsappBusinessGroup && messageType == 4)) {
            allowed = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to whatsapp business business group. Do nothink.");
        } else if (isGroup && (!settData.respondToFacebookGroup && messageType == 5)) {
            allowed = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to facebook group. Do nothink.");
        } else if (isGroup && (!settData.respondToViberGroup && messageType == 11)) {
            allowed = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to facebook group. Do nothink.");
        } else if (isGroup && (!settData.respondToSignalGroup && messageType == 15)) {
            allowed = false;
            Logger.log("StatusHandlerUtils", "This profile don't respond to facebook group. Do nothink.");
        }
        return allowed;
    }

    private void downloadMmsContent(String senderNumber, String contentLocation) {

        // A random "download.<n>.dat" file is created in the MMS directory, and its content URI
        // from MmsContentProvider is handed to SmsManager as the download target. Each download's
        // pending intent uses a request code taken from its file name, so downloads still
        // outstanding keep their own extras. A failed createNewFile is only logged.
        Logger.debug("StatusHandlerUtils", "downloadMmsContent");
        String fileName = "download." + String.valueOf(Math.abs(new Random().nextLong())) + ".dat";
        File mDownloadFile = new File(MmsUtils.getMmsDirectory(), fileName);
        Logger.debug("StatusHandlerUtils", "mDownloadFile " + mDownloadFile);

        try {
            Logger.log("StatusHandlerUtils", "mDownloadFile created=" + mDownloadFile.createNewFile());
        } catch (IOException e) {
            Logger.error("StatusHandlerUtils", "mDownloadFile created exception " + e.getMessage());
        }
        Uri contentUri = (new Uri.Builder())
                .authority(MmsContentProvider.getAuthority())
                .path(fileName)
                .scheme("content")
                .build();

        Intent downloadedIntent = new Intent("com.zalneren.action.MMS_DOWNLOADED", null, context, MmsReceiver.class);
        downloadedIntent.putExtra("mms.file.path", mDownloadFile.getPath());
        downloadedIntent.putExtra("mms.sender.phone.number", senderNumber);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, fileName.hashCode(), downloadedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // SmsManager writes the download into contentUri and then fires pendingIntent, which gives
        // MmsReceiver the file path and the sender.
        SmsManager.getDefault().downloadMultimediaMessage(context, contentLocation, contentUri, new Bundle(), pendingIntent);
    }

    /**
     * The whole name must match Android's email pattern, not just part of it.
     */
    private static boolean isEmailAddress(String contactName) {
        return Patterns.EMAIL_ADDRESS.matcher(contactName).matches();
    }

    /**
     * Answers only whether a type 2 contact owns the number, with the same lookup as
     * getPersonalizedMessage; the profile must not be null once the number is non-empty.
     */
    private static boolean isNumberInPersonalizedList(ContactsHandler contactManager, String formattedNumber, Profile currentRespProfile) {
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "numberInPersonilizedList phoneNumber=" + formattedNumber);
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            Status status = currentRespProfile.getStatus();

            if (status != null) {
                ArrayList<ContactData> personilizedArray = status.getContactsByType(2);

                if (personilizedArray != null) {
                    for (ContactData contactData : personilizedArray) {
                        if (contactData != null && contactManager.hasNumberForContact(contactData.getContactId(), formattedNumber)) {
                            if (Logger.isDebug) {
                                Logger.log("StatusHandlerUtils", "numberInPersonilizedList TRUE");
                            }
                            return true;
                        }
                    }
                }
            }
        }

        Logger.log("StatusHandlerUtils", "numberInPersonilizedList FALSE");
        return false;
    }

    private static boolean isNumberBlocked(String formattedNumber, Profile profileData) {
        // Type 1 entries block on exact string equality with the formatted number. Type 2 entries
        // block an inclusive numeric range: "1000" to "1999" blocks "1500" and "1999". Only the
        // digits count, so ranges stored in international form ("+1 555-123-0100") work; an entry
        // without digits is skipped. Null profile or status, an empty list, or an empty number
        // means not blocked.
        if (Logger.isDebug) {
            Logger.log("StatusHandlerUtils", "numberIsBlocked for phoneNumber " + formattedNumber);
        }

        boolean blocked = false;
        if (profileData == null || profileData.getStatus() == null) {
            return blocked;
        }

        ArrayList<BlockData> profilesArray = profileData.getStatus().getBlockDataList();

        if (profilesArray == null || profilesArray.isEmpty()) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "Block list is empty. Not Blocked.");
            }
            return blocked;
        }

        if (TextUtils.isEmpty(formattedNumber)) {
            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "Phone number is empty. Not blocked.");
            }
            return blocked;
        }

        for (BlockData nextData : profilesArray) {
            int type = nextData.getType();

            if (Logger.isDebug) {
                Logger.log("StatusHandlerUtils", "Next Block list data: " + nextData + " type " + type);
            }

            if (type == 1) {
                String number = nextData.getPhoneNumber();
                if (!TextUtils.isEmpty(number) && formattedNumber.equals(number)) {
                    if (Logger.isDebug) {
                        Logger.log("StatusHandlerUtils", "This phone number blocked.");
                    }
                    return true;
                }
            } else if (type == 2) {
                String startRange = nextData.getStartRange();
                String endRange = nextData.getEndRange();

                if (!TextUtils.isEmpty(startRange) && !TextUtils.isEmpty(endRange)) {
                    try {
                        if (Logger.isDebug) {
                            Logger.log("StatusHandlerUtils", "startRange " + startRange + " endRange " + endRange);
                        }

                        // An entry whose digits cannot be parsed, because it has none or more than
                        // fit in a long, throws and is skipped by the catch; a sender number
                        // without digits likewise matches no range.
                        long start = Long.parseLong(startRange.replaceAll("\\D", ""));
                        long end = Long.parseLong(endRange.replaceAll("\\D", ""));
                        long phone = Long.parseLong(formattedNumber.replaceAll("\\D", ""));

                        if (start <= phone && phone <= end) {
                            if (Logger.isDebug) {
                                Logger.log("StatusHandlerUtils", "This phone in block range : " + startRange + " - " + endRange);
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        if (Logger.isDebug) {
                            Logger.error("StatusHandlerUtils", "Error range integers : " + e.getMessage());
                        }
                    }
                } else {
                    if (Logger.isDebug) {
                        Logger.log("StatusHandlerUtils", "Block range is corrapted. start:" + startRange + " end:" + endRange);
                    }
                }
            } else {
                if (Logger.isDebug) {
                    Logger.log("StatusHandlerUtils", "Block data corrapted." + nextData);
                }
            }
        }

        return blocked;
    }

    /**
     * Formats the number, runs mustRespond, picks the sender's personalized message or the
     * status's own, writes a sending row with the raw number, sends it through ResponseHandler and
     * stores the history keys. Returns true only when a reply was sent.
     */
    private boolean respondToPhone(String phone, String messageText, boolean isGroup, CallType callType) {

        Logger.log("StatusHandlerUtils", "respond phoneNumber=" + phone);

        DbHandler dbHandler = profileStore;
        Profile profileData = dbHandler.getProfile(dbHandler.getCurrentWorkingProfileId(), false);
        if (profileData == null) {
            Logger.log("StatusHandlerUtils", "respond : No working profile. Don't respond.");
            return false;
        }

        String formattedPhone = CallsAutoresponderApplication.formatPhoneNumber(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        long nowTime = System.currentTimeMillis();

        boolean mustRespond = mustRespond(context, nowTime, profileData,
                formattedPhone,
                messageText,
                isGroup,
                callType
        );

        if (!TextUtils.isEmpty(phone)
                && mustRespond) {

            Status status = profileData.getStatus();
            if (status != null && status.getMessage() != null) {
                Message personilizedMsg = getPersonalizedMessage(ContactsHandler.getInstance(context), profileData, formattedPhone);

                // A personalized message supplies its own id; the type comes from the status
                // message either way, because getPersonalizedMessage copies that type.
                int sentMessageId = personilizedMsg == null ? status.getMessageId() : personilizedMsg.getId();
                int messageOption = (personilizedMsg == null ? status.getMessage() : personilizedMsg).getType();

                // insert data to DB sent DB table
                // inserts respond record and returns row id as a report
                long sendingId = dbHandler.getSendingDao().addSendingMessage(
                        profileData.getId(), profileData.getLastRunId(), status.getType(), status.getName(),
                        null, messageOption,
                        phone,
                        sentMessageId
                );

                ResponseHandler.sendResponse(context, sendingId);
                insertResponseKeys(messageText, profileData.getId(), formattedPhone);
                return true;
            }
        }

        return false;
    }

    /**
     * Each row is sorted against now: past when both times are before it, present when on ≤ now <
     * off, future when both are after it. A row ending exactly at now, or one whose on time is
     * after its off time, is counted nowhere. Example with now=100: (50,80) is past, (50,150)
     * present, (120,200) future, and (50,100) none.
     */
    private static TimeRangeCounts countTimeRanges(List<ActiveProfileTimes> workingProfilesData, long nowTime) {
        TimeRangeCounts count = new TimeRangeCounts();

        for (ActiveProfileTimes nextData : workingProfilesData) {

            if (nextData.getTimeOn() < nowTime && nextData.getTimeOff() < nowTime) {
                if (nextData.isRepeated()) {
                    count.repeated++;
                }
                count.inPast++;
            } else if (nextData.getTimeOn() <= nowTime && nextData.getTimeOff() > nowTime) {
                count.inPresent++;
                count.presentProfileIds.add(Integer.valueOf(nextData.getProfileId()));
            } else if (nextData.getTimeOn() > nowTime && nextData.getTimeOff() > nowTime) {
                count.inFuture++;
            }
        }

        return count;
    }

    /**
     * With no rows, a refresh is needed only if a profile is still marked current. Any row in the
     * past forces one, and present rows force one unless isIdEquals matches them with the current
     * profile, so a present row of any other profile triggers it. Rows only in the future never
     * do.
     */
    private static boolean isRefreshNeeded(Context context, int currentProfileId) {
        long nowTime = System.currentTimeMillis();
        Logger.log("StatusHandlerUtils", "isRefreshNeeded currentProfileId=" + currentProfileId + " currentTime=" + new Date(nowTime).toString());

        boolean refreshNeed;

        DbHandler dbHandler = DbHandler.getInstance(context);
        List<ActiveProfileTimes> workingProfilesData = dbHandler.getActiveProfileTimeDao().getAll();

        if (workingProfilesData.isEmpty()) {
            refreshNeed = currentProfileId != -1;
            Logger.log("StatusHandlerUtils", "workingProfileTimesDataArrayList is Empty. isRefreshNeeded return " + refreshNeed);
            return refreshNeed;
        }

        TimeRangeCounts counts = countTimeRanges(workingProfilesData, nowTime);

        Logger.log("StatusHandlerUtils", "isRefreshNeeded workingProfilesData " + counts.toString());

        if (counts.inPast > 0) {
            Logger.log("StatusHandlerUtils", "in_the_past not empty. isRefreshNeeded return true");
            return true;
        }

        ArrayList<Profile> checkProfiles = new ArrayList<>();
        if (currentProfileId > -1) {
            Profile profile = dbHandler.getProfile(currentProfileId, false);
            if (profile != null) {
                checkProfiles.add(profile);
            }
        }

        // if now in the present exists it need to compare it with active profiles
        if (counts.inPresent > 0 && !isIdEquals(counts.presentProfileIds, checkProfiles)) {
            Logger.log("StatusHandlerUtils", "in present not equals. isRefreshNeeded return true");
            return true;
        }

        Logger.log("StatusHandlerUtils", "isRefreshNeeded return false");

        return false;
    }

    /**
     * Null in gives null out, and a failure during compression also gives null; the quality value
     * 100 has no effect on PNG, which is lossless.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] bytes = null;
        if (bitmap == null) {
            return bytes;
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        } catch (Exception e) {
            Logger.error("StatusHandlerUtils", "bitmap2Bytes exception=" + e.getMessage());
        }

        return bytes;
    }

    /**
     * Receives the status texts that notifyUser builds.
     */
    public interface StatusMessageListener {
        void onMessage(String text);
    }

    /**
     * Last accepted event for isDuplicateAction, kept under four preference keys so it survives
     * process restarts. One constructor describes a new event; the other reads the saved event
     * back.
     */
    private static class LastCallState {
        SettingsHandler preferences = null;
        Context context;
        String action;
        String phone;
        String text;
        long time;

        LastCallState(Context context, String action, String phone, String text, long time) {
            this.context = context;
            this.action = action;
            this.phone = phone;
            this.text = text;
            this.time = time;
        }

        void save() {
            if (preferences == null) {
                preferences = SettingsHandler.getInstance(context);
            }

            preferences.saveString("last_call_action", action, false);
            preferences.saveString("last_call_phone", phone, false);
            preferences.saveString("last_call_text", text, false);
            preferences.saveLong("last_call_time", time, true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LastCallState)) {
                return false;
            }

            LastCallState compareObject = (LastCallState) o;

            return action.equals(compareObject.action)
                    && phone.equals(compareObject.phone)
                    && (text == null ? compareObject.text == null : text.equals(compareObject.text));
        }

        /**
         * With nothing saved, action, phone and text are null and time is 0, which
         * isDuplicateAction treats as having no last state.
         */
        LastCallState(Context context) {
            this.context = context;
            preferences = SettingsHandler.getInstance(context);
            action = preferences.getString("last_call_action", null);
            phone = preferences.getString("last_call_phone", null);
            text = preferences.getString("last_call_text", null);
            time = preferences.getLong("last_call_time", 0L);
        }

        @Override
        public int hashCode() {
            StringBuffer sb = new StringBuffer();
            sb.append(action).append("_");
            sb.append(phone).append("_");
            sb.append(text).append("_");
            sb.append(time);

            return sb.hashCode();
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("State ");
            sb.append("action=" + action).append(" ");
            sb.append("phone=" + phone).append(" ");
            sb.append("text=" + text).append(" ");
            sb.append("time=" + time).append(" ").append("(" + new Date(time).toString() + ")");

            return sb.toString();
        }
    }
}
