/*
 * Imports reply statuses from a CSV file into the app database as a background IntentService.
 * startImport packs the conflict flags, profile options, start row and file URI into an intent.
 * onHandleIntent copies them into fields and calls importFromFile. importFromFile skips the header
 * row and passes each later row to importNextStatus inside one SQLite transaction.
 * importNextStatus reads a column layout that depends on which responders AppConfig enables,
 * settles name clashes, writes the status and its message, and can create or activate a profile.
 * Progress and problems go to a static listener that onDestroy clears.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import listeners.ImportProgressListener;

import com.zalneren.callsautoresponder.data.Profile;

import app.util.CsvReader;
import app.util.ScheduleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.notification.NotificationHandler;

import app.billing.model.AppConfig;

import app.db.DbHandler;
import app.db.MessageTable;
import app.db.ProfilesTable;
import app.db.StatusesTable;

import logging.Logger;

public class ImportDbService extends IntentService {

    /**
     * Static, so the caller can set it before the service instance exists. Every callback site
     * reads it with a null check, because it may be unset or already cleared by onDestroy.
     */
    private static ImportProgressListener progressListener;

    public static void setProgressListener(ImportProgressListener l) {
        if(Logger.DEBUG) Logger.logDebug("ImportDbService", "addUiProcessListener listener=" + l);
        progressListener = l;
    }

    /**
     * Set in onCreate together with the three DAOs below; they are null until then.
     */
    private Context context;
    private DbHandler dbHandler;
    private MessageTable messageTable;
    private StatusesTable statusesTable;
    private ProfilesTable profilesTable;

    /**
     * Copied from each import intent. skipFirst and overwriteFirst are cleared by importNextStatus
     * the first time they are used, so each applies to only one clashing row.
     */
    private boolean skipAll;
    private boolean overwriteAll;
    private boolean skipFirst;
    private boolean overwriteFirst;

    /**
     * Counts comma-separated pieces; String.split drops trailing empty pieces, so "a,b," counts 2.
     */
    private int countKeywords(String words) {
        return words.split(",").length;
    }

    /**
     * The order of checks decides the result: responder (or WhatsApp-only) gives 1 even if
     * keywords are also enabled, then keywords gives 3, then sender gives 2. Otherwise it returns
     * -1 after logging.
     */
    private int getImportStatusType() {
        int statusType = -1;

        if(AppConfig.isResponderEnabled(context) || AppConfig.isWhatsappOnlyResponder(context)) {
            statusType = 1;
        } else if(AppConfig.hasKeywords(context)) {
            statusType = 3;
        } else if(AppConfig.isSenderEnabled(context)) {
            statusType = 2;
        } else {
            Logger.logError("ImportDbService", "Not implemented import status type.");
        }

        return statusType;
    }

    /**
     * Under a keywords configuration, a profile may run only if its keywords still fit in the paid
     * count. For example, 8 used plus "a,b,c" (3) against 10 paid gives 11 > 10, so it returns
     * false and the listener gets onKeywordsLimitExceeded. When allowed, it marks only the
     * in-memory profile active and working; callers persist that.
     */
    private boolean canRunProfiles(int lineNumber, String keywords, Profile profile) {
        boolean runProfiles = true;
        if(AppConfig.hasKeywords(context)) {
            int usedKeywordsCount = dbHandler.getUsedKeywordsCount();
            int paidKeywordsCount = dbHandler.getResultDao().getKeywordCount();
            int profileKeywordsCount = countKeywords(keywords);
            runProfiles = usedKeywordsCount + profileKeywordsCount <= paidKeywordsCount; // run if still have available keywords
            Logger.logInfo("ImportDbService", "runProfiles " + (usedKeywordsCount + profileKeywordsCount > paidKeywordsCount) +
                    " usedKeywordsCount=" + usedKeywordsCount +
                    " profileKeywordsCount=" + profileKeywordsCount +
                    " paidKeywordsCount=" + paidKeywordsCount);
            if(!runProfiles) { // not enough keywords left, notify the listener
                ImportProgressListener listener = progressListener;
                if(listener != null) {
                    listener.onKeywordsLimitExceeded(lineNumber);
                }
            }
        }
        if(runProfiles) {
            profile.setActive(true);
            profile.setWorkingNow(true);
        }
        return runProfiles;
    }

    /**
     * The extra keys must match those read in onHandleIntent, including the "overriteAll" and
     * "overriteFirst" spellings. fileUri must not be null, since toString is called on it.
     */
    public static void startImport(Context context,
                                   boolean skipAll,
                                   boolean overwriteAll,
                                   boolean skipFirst,
                                   boolean overwriteFirst,
                                   boolean createManualProfiles,
                                   boolean runProfiles,
                                   int startIndex,
                                   Uri fileUri) {
        if(Logger.DEBUG) Logger.logDebug("ImportDbService", "importDbFromCsvFormatFile"
                + " createManualProfiles=" + createManualProfiles
                + " runProfiles=" + runProfiles
                + " skipAll=" + skipAll
                + " overriteAll=" + overwriteAll
                + " skipFirst=" + skipFirst
                + " overriteFirst=" + overwriteFirst);

        Intent intent = new Intent(context, ImportDbService.class);
        intent.setAction("import_db");
        intent.putExtra("skipAll", skipAll);
        intent.putExtra("overriteAll", overwriteAll);
        intent.putExtra("skipFirst", skipFirst);
        intent.putExtra("overriteFirst", overwriteFirst);
        intent.putExtra("createManualProfiles", createManualProfiles);
        intent.putExtra("runProfiles", runProfiles);
        intent.putExtra("startIndex", startIndex);
        intent.putExtra("fileUri", fileUri.toString());
        context.startService(intent);
    }

    /**
     * Returns false only when the status name already exists and no skip or overwrite choice
     * covers it; importFromFile then stops. Every other outcome, including failures reported to
     * the listener, returns true so the next row is imported.
     */
    private boolean importNextStatus(boolean createManualProfiles, boolean runProfiles, int lineNumber, String[] data) {
        Logger.logDebug("ImportDbService", "importNextStatus lineNumber=" + lineNumber);

        boolean isCallResponderEnabled = AppConfig.isCallResponderEnabled(context);

        String statusName = "";
        String message = "";
        String activeOption = "false";
        String keywords = "";
        String receiveSmsOption = "false";
        String sendSmsIfCallsMissedOption = "false";
        String respondToWhatsAppOption = "false";
        String respondToWhatsAppBusinessOption = "false";
        String respondToFacebookOption = "false";
        String respondToGoogleVoiceOption = "false";
        String respondToHangoutsOption = "false";
        String respondToInstagramOption = "false";
        String respondToTelegramOption = "false";
        String respondToLinkedinOption = "false";
        String respondToViberOption = "false";
        String respondToSkypeOption = "false";
        String respondToLineOption = "false";
        String respondToKakaotalkOption = "false";
        String respondToSignalOption = "false";
        String respondToDiscordOption = "false";
        String respondToMsTeamsOption = "false";

        try {
            // Column order: name, message, active, keywords, then receive-SMS only when the call
            // responder is enabled, then missed-call SMS, then one column per enabled messenger in
            // the fixed order below. For example, with the call responder off and only WhatsApp
            // enabled, a row has 6 columns.
            int column = 0;
            statusName = data[column++];
            message = data[column++];
            activeOption = data[column++];
            keywords = data[column++];
            if(isCallResponderEnabled) {
                receiveSmsOption = data[column++];
            }
            sendSmsIfCallsMissedOption = data[column++];
            if(AppConfig.isWhatsappResponderEnabled(context)) {
                respondToWhatsAppOption = data[column++];
            }
            if(AppConfig.isWhatsappBusinessResponderEnabled(context)) {
                respondToWhatsAppBusinessOption = data[column++];
            }
            if(AppConfig.isFacebookResponderEnabled(context)) {
                respondToFacebookOption = data[column++];
            }
            if(AppConfig.isGoogleVoiceEnabled(context)) {
                respondToGoogleVoiceOption = data[column++];
            }
            if(AppConfig.isHangoutsEnabled(context)) {
                respondToHangoutsOption = data[column++];
            }
            if(AppConfig.isInstagramEnabled(context)) {
                respondToInstagramOption = data[column++];
            }
            if(AppConfig.isTelegramEnabled(context)) {
                respondToTelegramOption = data[column++];
            }
            if(AppConfig.isLinkedinEnabled(context)) {
                respondToLinkedinOption = data[column++];
            }
            if(AppConfig.isViberEnabled(context)) {
                respondToViberOption = data[column++];
            }
            if(AppConfig.isSkypeEnabled(context)) {
                respondToSkypeOption = data[column++];
            }
            if(AppConfig.isLineEnabled(context)) {
                respondToLineOption = data[column++];
            }
            if(AppConfig.isKakaoTalkEnabled(context)) {
                respondToKakaotalkOption = data[column++];
            }
            if(AppConfig.isSignalEnabled(context)) {
                respondToSignalOption = data[column++];
            }
            if(AppConfig.isDiscordEnabled(context)) {
                respondToDiscordOption = data[column++];
            }
            if(AppConfig.isMsTeamsEnabled(context)) {
                respondToMsTeamsOption = data[column++];
            }
        } catch (Exception e) {
            // line has fewer columns than expected: report it if someone listens, otherwise go on with defaults
            if(progressListener != null) {
                progressListener.onWrongLineFormat(lineNumber);
                // Returning true drops this row and the import goes on with the next one.
                return true;
            }
        }

        // Lets keywords be separated by semicolons in the file; "a;b" is stored and counted as
        // "a,b".
        keywords = keywords.replaceAll(";", ",");

        boolean isOverrideProcess = false;

        int statusId = (int) statusesTable.getStatusIdByName(statusName);

        Logger.logDebug("ImportDbService", "importNextStatus statusId=" + statusId + " for name " + statusName + " message=" + message + " keywords=" + keywords);

        // A non-negative id means the name exists. Choices are tried in order: skipAll, skipFirst
        // (then cleared), overwriteAll, overwriteFirst (then cleared), else the clash is reported.
        // For example, with only skipFirst set and two existing names, the first is skipped and
        // the second returns false.
        if (statusId >= 0) {
            isOverrideProcess = true;
            if (skipAll) return true;
            else if (skipFirst) {
                skipFirst = false;
                return true;
            } else if (!overwriteAll) {
                if (overwriteFirst) {
                    overwriteFirst = false;
                } else {
                    if(progressListener != null) {
                        progressListener.onStatusAlreadyExists(lineNumber, statusName);
                    }
                    // False makes importFromFile commit the rows done so far and end the run. A
                    // caller can resume with startIndex set to the reported line, since both count
                    // data rows from 0.
                    return false;
                }
            }
        }

        int statusType = getImportStatusType();

        // A new status gets a new message row. An existing one keeps its message id and has only
        // the text rewritten.
        int messageId;
        if (statusId < 0) {
            statusId = (int) statusesTable.createNamedStatus(statusName, statusType);
            messageId = (int) messageTable.insertMessageFields(1, message, -1);
        } else {
            messageId = statusesTable.getStatus(statusId).getMessageId();
            messageTable.updateMessage(messageId, 1, message);
        }

        // The message must be linked to the status before the options are saved; a failed insert
        // or link is reported as a failed line.
        if (messageId >= 0 && messageTable.updateMessageStatusId(messageId, statusId)) {
            // Options match "true" in any case, so "TRUE" counts, while any other text such as
            // "yes" counts as false.
            boolean isReceiveSms = isCallResponderEnabled && receiveSmsOption.equalsIgnoreCase("true");
            boolean isSendSmsIfCallsMissed = sendSmsIfCallsMissedOption.equalsIgnoreCase("true");
            boolean isRespondToWhatsApp = respondToWhatsAppOption.equalsIgnoreCase("true");
            boolean isRespondToWhatsAppBusiness = respondToWhatsAppBusinessOption.equalsIgnoreCase("true");
            boolean isRespondToFacebook = respondToFacebookOption.equalsIgnoreCase("true");
            boolean isRespondToGoogleVoice = respondToGoogleVoiceOption.equalsIgnoreCase("true");
            boolean isRespondToHangouts = respondToHangoutsOption.equalsIgnoreCase("true");
            boolean isRespondToInstagram = respondToInstagramOption.equalsIgnoreCase("true");
            boolean isRespondToTelegram = respondToTelegramOption.equalsIgnoreCase("true");
            boolean isRespondToLinkedin = respondToLinkedinOption.equalsIgnoreCase("true");
            boolean isRespondToViber = respondToViberOption.equalsIgnoreCase("true");
            boolean isRespondToSkype = respondToSkypeOption.equalsIgnoreCase("true");
            boolean isRespondToLine = respondToLineOption.equalsIgnoreCase("true");
            boolean isRespondToKakaotalk = respondToKakaotalkOption.equalsIgnoreCase("true");
            boolean isRespondToSignal = respondToSignalOption.equalsIgnoreCase("true");
            boolean isRespondToDiscord = respondToDiscordOption.equalsIgnoreCase("true");
            boolean isRespondToMsTeams = respondToMsTeamsOption.equalsIgnoreCase("true");

            // A row that enables no channel is reported and not given its options, but the import
            // continues.
            if(!isReceiveSms
                    && !isSendSmsIfCallsMissed
                    && !isRespondToWhatsApp
                    && !isRespondToWhatsAppBusiness
                    && !isRespondToFacebook
                    && !isRespondToGoogleVoice
                    && !isRespondToHangouts
                    && !isRespondToInstagram
                    && !isRespondToTelegram
                    && !isRespondToLinkedin
                    && !isRespondToViber
                    && !isRespondToSkype
                    && !isRespondToLine
                    && !isRespondToKakaotalk
                    && !isRespondToSignal
                    && !isRespondToDiscord
                    && !isRespondToMsTeams) {
                if(progressListener != null) {
                    progressListener.onNoOptionsSelected(lineNumber);
                }
                return true;
            }

            boolean updateStatusResult = statusesTable.updateStatus(statusId, statusName, messageId, keywords,
                    activeOption.equalsIgnoreCase("true"), isReceiveSms,
                    isSendSmsIfCallsMissed,
                    isRespondToWhatsApp, isRespondToWhatsAppBusiness,
                    isRespondToFacebook, isRespondToGoogleVoice, isRespondToHangouts,
                    isRespondToInstagram, isRespondToTelegram, isRespondToLinkedin,
                    isRespondToViber, isRespondToSkype, isRespondToLine, isRespondToKakaotalk,
                    isRespondToSignal, isRespondToDiscord, isRespondToMsTeams);

            if(!updateStatusResult) {
                if(progressListener != null) {
                    progressListener.onImportLineFailed(lineNumber);
                }
                return true;
            }

            // A profile is added only when requested, and only for a new status or for an existing
            // status with no profile; otherwise the existing profiles are kept.
            if(createManualProfiles) {
                ArrayList<Profile> profiles = profilesTable.getProfilesByStatusId(statusId);
                if (!isOverrideProcess || profiles.isEmpty()) {
                    Profile profile = new Profile();
                    profile.setStatusId(statusId);
                    profile.setStatusType(statusType);
                    profile.setSenderType(3);
                    // The result is ignored here. If the keyword limit is exceeded, the profile is
                    // still created, just not marked active or working.
                    if (runProfiles) canRunProfiles(lineNumber, keywords, profile);
                    long profileId = profilesTable.createProfile(profile);
                    if (profileId < 0) {
                        if (progressListener != null) {
                            progressListener.onImportLineFailed(lineNumber);
                        }
                        return true;
                    }
                } else {
                    Logger.logDebug("ImportDbService", "importNextStatus isOverrideProcess with existing profiles. Don't create. Go to next.");
                    // With exactly one existing profile, its active and working flags are saved
                    // through the table once the keyword check passes. With several profiles, none
                    // is changed.
                    if(profiles.size() == 1 && runProfiles) {
                        Profile profile = profiles.get(0);
                        if (canRunProfiles(lineNumber, keywords, profile)) {
                            profilesTable.setActive(profile.getId(), true);
                            profilesTable.setWorkingNow(profile.getId(), true);
                        }
                    }
                    return true;
                }
            }
        } else {
            if(progressListener != null) {
                progressListener.onImportLineFailed(lineNumber);
            }
            return true;
        }

        Logger.logDebug("ImportDbService", "importNextStatus successfully");

        return true;
    }

    /**
     * The whole run shares one transaction. endTransaction in finally commits only if
     * setTransactionSuccessful was reached. An exception outside the per-row catch, such as
     * failing to open the file, rolls back every row and is only logged, with no listener
     * callback.
     */
    public void importFromFile(boolean createManualProfiles, boolean runProfiles, int startIndex, String fileUri) {
        SQLiteDatabase dbTransaction = dbHandler.getDatabase();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        CsvReader cvsReader = null;
        dbTransaction.beginTransaction();
        try {
            inputStream = ScheduleUtils.openInputStream(context, fileUri);
            inputStreamReader = new InputStreamReader(inputStream);
            cvsReader = new CsvReader(inputStreamReader);
            String [] header;
            int lineNumber = 0;
            // Discards the header row, so lineNumber 0 is the first data row. The variable named
            // header then holds each data row in turn.
            header = cvsReader.readNext();
            while ((header = cvsReader.readNext()) != null) {
                // Rows before startIndex are still read, to keep lineNumber counting, but are not
                // imported.
                if(lineNumber >= startIndex) {
                    Logger.logDebug("ImportDbService", "import line " + lineNumber);
                    // A row that throws is reported and skipped. Whatever it wrote before throwing
                    // stays in the transaction and is committed with the rest.
                    try {
                        boolean closeCursor = importNextStatus(createManualProfiles, runProfiles, lineNumber, header);
                        if(!closeCursor) {
                            // Commits the rows already imported, because the finally block's
                            // endTransaction still runs after this return.
                            dbTransaction.setTransactionSuccessful();
                            return;
                        }
                    } catch (Exception e) {
                        if (progressListener != null) {
                            progressListener.onImportLineFailed(lineNumber);
                        }
                    }
                }
                lineNumber++;
            }
            dbTransaction.setTransactionSuccessful();

            // Runs after the commit mark, so the working-profile check sees this import's
            // profiles.
            boolean keywordsEnabled = AppConfig.hasKeywords(context);
            if (keywordsEnabled) {
                boolean hasActiveProfiles = dbHandler.getProfileDao().hasWorkingNowProfile(3);
                if (hasActiveProfiles) { // show notification for keywords responder
                    NotificationHandler notificationHandler = NotificationHandler.getInstance(context);
                    notificationHandler.showKeywordNotification();
                }
            }
            if(progressListener != null) {
                progressListener.onImportCompleted();
            }
        } catch (Exception e) {
            Logger.logException("ImportDbService", "importContactsFromFileToGroup exception:" + e.getMessage(), e);
        } finally {
            // Must run on every path to close the transaction. The streams are closed after it,
            // outermost reader first, and close errors are ignored.
            dbTransaction.endTransaction();
            if(cvsReader != null) {
                try {
                    cvsReader.close();
                } catch (IOException e) {}
            }
            if(inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ex) {}
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {}
            }
        }
    }

    public ImportDbService() {
        super("ImportDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept, so AppConfig and DbHandler calls do not depend on the
        // service's own lifetime.
        context = getApplicationContext();
        dbHandler = DbHandler.getInstance(context);
        messageTable = dbHandler.getMessageDao();
        statusesTable = dbHandler.getStatusDao();
        profilesTable = dbHandler.getProfileDao();
    }

    @Override
    public void onDestroy() {
        context = null;
        // IntentService stops once its queued intents are handled, so the listener must be set
        // again before the next import.
        progressListener = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work and is ignored.
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        if(Logger.DEBUG) Logger.logDebug("ImportDbService", "onHandleIntent action=" + action);
        if ("import_db".equals(action)) {
            // Every flag is reread from the intent, so choices from an earlier run do not carry
            // over.
            skipAll = intent.getBooleanExtra("skipAll", false);
            overwriteAll = intent.getBooleanExtra("overriteAll", false);
            skipFirst = intent.getBooleanExtra("skipFirst", false);
            overwriteFirst = intent.getBooleanExtra("overriteFirst", false);
            boolean createManualProfiles = intent.getBooleanExtra("createManualProfiles", false);
            boolean runProfiles = intent.getBooleanExtra("runProfiles", false);
            int startIndex = intent.getIntExtra("startIndex", 0);
            String fileUri = intent.getStringExtra("fileUri");
            // A missing or empty URI ends the call quietly, with no listener callback.
            if(!TextUtils.isEmpty(fileUri)) {
                Logger.logDebug("ImportDbService", "ACTION_IMPORT_DB importFromFile=" + fileUri);
                importFromFile(createManualProfiles, runProfiles, startIndex, fileUri);
            }
        }
    }
}
