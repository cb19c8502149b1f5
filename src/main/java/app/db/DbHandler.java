/*
 * Opens one writable SQLite database as a process-wide singleton, builds one table helper per
 * table on that shared handle, and hands those helpers out through getters. On top of them it runs
 * operations that span several tables: it loads a profile or status together with its message,
 * attachments, contact lists and block list, queues contacts for sending in batches, and rebuilds
 * sent-message records from a cursor. It can export statuses, profiles and per-profile preferences
 * to one file with Java serialization and import them back inside a single transaction, remapping
 * status ids by name. Static methods seed default rows into whichever database they are given.
 * Call getInstance before using any helper; closeDatabase drops the instance, so the next
 * getInstance reopens the file and rebuilds every helper.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import app.util.FileUtils;
import app.util.InviteTracker;
import logging.Logger;
import app.billing.model.SentData;
import v4.SendingDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Every helper shares the handle opened in the constructor, so after closeDatabase any helper a
 * caller still holds points at a closed database.
 */
public class DbHandler {

    /**
     * Null until the first getInstance call, and null again after closeDatabase.
     */
    private static DbHandler instance;
    /**
     * Set to null by closeDatabase along with the instance itself.
     */
    private SQLiteDatabase database;
    private MessagesTable messageInfoDao;
    private KeywordIaBillingTable sendingQueueDao;
    private KeywordSubscriptionsTbl resultDao;
    private LogsTbl logsDao;
    private MessageTable messageDao;
    private ActiveProfileTimeTable activeProfileTimeDao;
    private StatusesTable statusDao;
    private StatusTypesTable statusTypesDao;
    private AttachmentTable attachmentDao;
    private ProfilesTable profileDao;
    private GeneralSubscriptionTable subscriptionsDao;
    private SendingDao sendingDao;
    private MenuTable keywordDao;
    private IaBillingTable runDao;
    private ContactListV2Table contactDao;
    private BlockListTable blockDao;
    private KeyToTimeTable historyDao;
    private CurrentWorkingProfileTable currentWorkingProfileDao;
    private MenuCategoryTbl menuCategoryTbl;

    /**
     * Kept so closing the database and opening a fresh one both go through getInstance.
     */
    private DbOpenHelper openHelper;
    /**
     * The storage context returned by the application, used for resources, preferences and
     * rebuilding MenuTable.
     */
    private Context context;

    /**
     * Reached only through getInstance, which already holds the class lock. MessageTable,
     * StatusesTable, ProfilesTable and ContactListV2Table get the caller's context, while the
     * other context-taking helpers get the storage context.
     */
    private DbHandler(Context context) {
        synchronized (this) {
            this.context = CallsAutoresponderApplication.getStorageContext(context);

            openHelper = new DbOpenHelper(this.context);
            // The file is opened while the object is built, so the first getInstance call does
            // disk work on the calling thread.
            database = openHelper.getWritableDatabase();
            messageDao = new MessageTable(context, database);
            statusTypesDao = new StatusTypesTable(database);
            attachmentDao = new AttachmentTable(database);
            statusDao = new StatusesTable(context, database);
            profileDao = new ProfilesTable(context, database);
            contactDao = new ContactListV2Table(context, database);
            blockDao = new BlockListTable(database);
            keywordDao = new MenuTable(this.context, database);
            sendingDao = new SendingDao(this.context, database);
            runDao = new IaBillingTable(this.context, database);
            subscriptionsDao = new GeneralSubscriptionTable(database);
            messageInfoDao = new MessagesTable(database);
            sendingQueueDao = new KeywordIaBillingTable(database);
            resultDao = new KeywordSubscriptionsTbl(database);
            logsDao = new LogsTbl(database);
            historyDao = new KeyToTimeTable(database);
            currentWorkingProfileDao = new CurrentWorkingProfileTable(database);
            activeProfileTimeDao = new ActiveProfileTimeTable(database);
            menuCategoryTbl = new MenuCategoryTbl(this.context, database);

            Logger.info(DbHandler.class.getSimpleName(), "init DbHandler");

        }
    }

    /**
     * The class lock stops two threads from each building an instance. Only the first caller's
     * context is used; contexts passed on later calls are ignored.
     */
    public static synchronized DbHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DbHandler(context);
        }
        return instance;
    }

    public LogsTbl getLogsDao() {
        return logsDao;
    }

    public SendingDao getSendingDao() {
        return sendingDao;
    }

    public ProfilesTable getProfileDao() {
        return profileDao;
    }

    public IaBillingTable getRunDao() {
        return runDao;
    }

    public KeywordSubscriptionsTbl getResultDao() {
        return resultDao;
    }

    public ActiveProfileTimeTable getActiveProfileTimeDao() {
        return activeProfileTimeDao;
    }

    public MessageTable getMessageDao() {
        return messageDao;
    }

    public AttachmentTable getAttachmentDb() {
        return attachmentDao;
    }

    public GeneralSubscriptionTable getSubscriptionsTable() {
        return subscriptionsDao;
    }

    public MenuTable getKeywordDao() {
        return keywordDao;
    }

    public ContactListV2Table getContactDao() {
        return contactDao;
    }

    public KeywordIaBillingTable getSendingQueueDao() {
        return sendingQueueDao;
    }

    public BlockListTable getBlockDao() {
        return blockDao;
    }

    public KeyToTimeTable getHistoryDao() {
        return historyDao;
    }

    public StatusesTable getStatusDao() {
        return statusDao;
    }

    public MessagesTable getMessageInfoDao() {
        return messageInfoDao;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public MenuCategoryTbl getMenuCategoryTbl() {
        return menuCategoryTbl;
    }

    /**
     * Runs only on API 24 and up and does nothing on older devices. The file is found by the name
     * autoresponses.db in the given context's storage and moved into device-protected storage. The
     * boolean result is only logged and never returned.
     */
    public static void moveDatabaseToDeviceProtectedStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            boolean dbMoved = deviceContext.moveDatabaseFrom(context, "autoresponses.db");
            Logger.info(DbHandler.class.getSimpleName(), "DB moved to Device Protected Storage dbMoved=" + dbMoved);
        }
    }

    /**
     * Writes every row of the table to the log, one line per row, built by get. Exceptions are
     * swallowed and logged only when debug is on. The cursor is closed in finally even if
     * iteration fails. Being static synchronized, it shares the class lock with getInstance and
     * closeDatabase.
     */
    public static synchronized void printTableData(SQLiteDatabase database, String tableName) {
        Logger.info(DbHandler.class.getSimpleName(), "\n######## printTableData for " + tableName + " start ########");
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Logger.info(DbHandler.class.getSimpleName(), get(cursor));
                }
                Logger.info(DbHandler.class.getSimpleName(), "######## printTableData for " + tableName + " end ########\n");
            } else {
                if (Logger.debugEnabled) {
                    Logger.info(DbHandler.class.getSimpleName(), "Table " + tableName + " is empty. Cursor is null.");
                }
            }
        } catch (Exception ex) {
            if (Logger.debugEnabled) {
                Logger.error(DbHandler.class.getSimpleName(), "Error printTableData for table " + tableName, ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a line such as "-- id=5 name=A " for a row with those two columns. A column whose
     * getString throws keeps " NONE ", and a SQL NULL is appended as "null".
     */
    private static String get(Cursor c) {

        int totalColumn = c.getColumnCount();
        StringBuilder rowData = new StringBuilder("-- ");
        for (int i = 0; i < totalColumn; i++) {
            String columnName = c.getColumnName(i);
            String columnValue = " NONE ";
            try {
                columnValue = c.getString(i);
            } catch (Exception ex) {
                //skip it
            }
            rowData.append(columnName).append("=").append(columnValue).append(" ");
        }
        return rowData.toString();
    }

    public boolean isMessageSent(int profileId, int runId) {
        return sendingDao.isProfileWorkingFinished(profileId, runId);
    }

    /**
     * A negative id returns -1 without querying.
     */
    public int getProfileIdBySendingId(long sendingId) {
        if (sendingId < 0) {
            return -1;
        }
        return sendingDao.getProfileIdByMessageId(sendingId);
    }

    /**
     * Collects each contact's lookup key in list order, whatever the method name says. A null list
     * gives an empty array, so callers can pass it straight to the insert methods.
     */
    private String[] getContactNames(ArrayList<ContactData> phoneList) {
        if (phoneList == null) {
            return new String[0];
        }
        String[] strPhones = new String[phoneList.size()];
        int count = 0;
        for (ContactData contactData : phoneList) {
            strPhones[count] = contactData.getLookupKey();
            count++;
        }
        return strPhones;
    }

    /**
     * Loads the status's list-type-3 contacts and queues them through SendingDao in chunks of at
     * most 200. A list of 200 or fewer, including an empty one, is passed in a single call.
     */
    public void createSendingMessages(int profileId, int runId, int statusId, int statusType, String statusName, int messageId, int deliveryType) {
        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "createSendingMessages profileId=" + profileId + " runId=" + runId + " statusId=" + statusId + " messageId=" + messageId);
        }

        ArrayList<ContactData> contacts = getContacts(statusId, 3);

        int max = 200;
        int startIndex = 0;
        int endIndex = 0;
        if (contacts.size() <= max) {

            sendingDao.addContactsForSending(profileId, runId, statusId, statusType, statusName, messageId, deliveryType, contacts);

        } else {
            // With 450 contacts: the first pass covers [0,200), the second [200,400), and the
            // third computes 600, clamps it to 450, inserts [400,450) and exits because endIndex
            // has reached the size.
            while (true) {
                endIndex = startIndex + max;
                if (endIndex < contacts.size()) {
                    endIndex = (startIndex + max);
                } else {
                    endIndex = (contacts.size());
                }
                // subList is a view over contacts and is not copied.
                List<ContactData> sublist = contacts.subList(startIndex, endIndex);
                sendingDao.addContactsForSending(profileId, runId, statusId, statusType, statusName, messageId, deliveryType, sublist);

                if (endIndex >= contacts.size()) {
                    break;
                } else {
                    startIndex = endIndex;
                }
            }
        }
    }

    /**
     * Joins the ids with commas and then drops the trailing comma: [3, 7] becomes "3,7", and an
     * empty list gives "".
     */
    public static String joinIds(ArrayList<Long> list) {
        StringBuilder sb = new StringBuilder();
        for (Long aList : list) {
            sb.append(aList).append(",");
        }
        if (sb.length() > 0) {
            sb.replace(sb.length() - 1, sb.length(), "");
        }

        return sb.toString();
    }

    public void setCurrentWorkingProfileId(int id) {
        currentWorkingProfileDao.setCurrentWorkingProfileId(id);
    }

    public void updateSending(long profileId, int runId) {
        sendingDao.setResendErrorAndCancelledMessages(profileId, runId);
    }

    public void updateSending(int sentId) {
        sendingDao.setResendErrorMessages(sentId);
    }

    /**
     * Swaps in a new MenuTable on the same database. A reference fetched earlier through
     * getKeywordDao keeps pointing at the old helper.
     */
    public void resetKeywordDao() {
        keywordDao = new MenuTable(context, database);
    }

    public int getCurrentWorkingProfileId() {
        return currentWorkingProfileDao.getCurrentWorkingProfileId();
    }

    public ArrayList<ContactData> getContacts(int id, int type) {
        return contactDao.getContactsByStatus(id, type);
    }

    public ArrayList<BlockData> getBlockData(int statusId) {
        return blockDao.getBlockList(statusId);
    }

    /**
     * Returns null when there is no profile row. Otherwise it attaches the status loaded by
     * getStatus, passing the flag through so contact ids are refreshed from lookup keys when it is
     * true. The attached status can be null if the profile's status id is negative or missing.
     */
    public Profile getProfile(long profileId, boolean isReceiveContacts) {
        Logger.info(DbHandler.class.getSimpleName(), "getProfile profileId=" + profileId + " refreshContactIds=" + isReceiveContacts);

        Profile profile = profileDao.getProfileById(profileId);
        if (profile == null) {
            if (Logger.debugEnabled) {
                Logger.info(DbHandler.class.getSimpleName(), "getProfile return NULL");
            }
            return null;
        }

        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "find profile for status=" + profile.getStatusId());
        }

        Status status = getStatus(profile.getStatusId(), isReceiveContacts);

        profile.setStatus(status);

        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "getProfile " + profile.describe());
        }

        return profile;
    }

    /**
     * The cursor must already sit on a row in the layout that ProfilesTable.profileFromCursor
     * reads. The status is always loaded without refreshing contact ids.
     */
    public Profile getProfileFromCursor(Cursor cursor, boolean isReceiveContacts) {

        Profile profile = ProfilesTable.profileFromCursor(cursor);

        Status status = getStatus(profile.getStatusId(), false);

        profile.setStatus(status);

        // Any non-zero count of error sent messages for the profile marks it as having error
        // messages.
        int pendingMessagesCount = sendingDao.errorSentMessagesCount(profile.getId());

        profile.setHasErrorMessages(pendingMessagesCount > 0);


        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "Profile " + profile.describe());
        }

        return profile;
    }

    /**
     * A negative id returns null without a query, and so does an id with no row. A status that is
     * found is filled by updateAllStatusData before it is returned.
     */
    public Status getStatus(int statusId, boolean isRequestFullData) {
        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "getStatus status_id=" + statusId + " refreshContactIds=" + isRequestFullData);
        }
        Status status;

        if (statusId < 0) {
            return null;
        }

        status = statusDao.getStatus(statusId);

        if (status == null) {
            Logger.info(DbHandler.class.getSimpleName(), "getStatus Status NULL");
            return null;
        }

        updateAllStatusData(status, isRequestFullData);

        return status;
    }

    /**
     * Splits the free_keywords string resource on commas and, for each status used by an active
     * profile, passes that status's comma-split keywords with this list to
     * InviteTracker.countMatches. The results are summed, and any exception makes the method
     * return 0.
     */
    public int getUsedKeywordsCount() {

        int keywordsCount = 0;
        String freeKeywordsString = context.getResources().getString(R.string.free_keywords);
        String[] freeKeywordsArray = freeKeywordsString.split(",");
        ArrayList<String> freeKeywordsList = new ArrayList<>(Arrays.asList(freeKeywordsArray));

        Cursor statusCursor = null;
        try {
            // Because of the IN subquery, a status used by several active profiles is read once.
            // Statuses with empty keywords are excluded in SQL.
            statusCursor = database.rawQuery("SELECT keywords from statuses where keywords !='' AND id in ( SELECT status_id from profilers WHERE is_active=1 )", null);

            if (statusCursor == null) {
                return 0;
            }

            while (statusCursor.moveToNext()) {
                String keywords = statusCursor.getString(0);
                if (!TextUtils.isEmpty(keywords)) {
                    String[] keywordsArray = keywords.split(",");
                    int count = InviteTracker.countMatches(keywordsArray, freeKeywordsList);
                    keywordsCount += count;
                }
            }

            Logger.info(DbHandler.class.getSimpleName(), "getUsedKeywordsCount keywordsCount=" + keywordsCount);

        } catch (Exception ex) {
            Logger.error(DbHandler.class.getSimpleName(), "getUsedKeywordsCount exception=" + ex.getMessage(), ex);
            keywordsCount = 0;
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }

        return keywordsCount;
    }

    /**
     * Expects each profile returned by getWorkingProfilesByKeyword to already carry a Status
     * object. That status is then filled with its message and lists, without refreshing contact
     * ids.
     */
    public ArrayList<Profile> getWorkingProfilersByKeyword(String keyword) {
        Logger.info(DbHandler.class.getSimpleName(), "getWorkingProfilersByKeyword");
        ArrayList<Profile> allWorkingProfiles = profileDao.getWorkingProfilesByKeyword(keyword);
        for (Profile workingProfile : allWorkingProfiles) {
            updateAllStatusData(workingProfile.getStatus(), false);
        }

        return allWorkingProfiles;
    }


    /**
     * Serialization
     */
    public synchronized void printDataBase(SQLiteDatabase db) {
        Logger.info(DbHandler.class.getSimpleName(), "############    Print DataBase    ############");

        DbHandler.printTableData(database, "profilers");
        DbHandler.printTableData(database, "statuses");
        DbHandler.printTableData(database, "messages");
        DbHandler.printTableData(database, "attachments");
        DbHandler.printTableData(database, "contact_lists_2");
        DbHandler.printTableData(database, "block_lists");
    }

    /**
     * Writes, in this order: an int version code, the ArrayList of statuses, an int profile count,
     * then for each profile the Profile object followed by its SharedPreferenceData.
     * deSerializeDataBase reads the file in exactly this order. Any failure returns null.
     */
    public File serializeDataBase() {
        if (Logger.debugEnabled) {
            Logger.info(DbHandler.class.getSimpleName(), "serializeDataBase");
        }

        Logger.verbose(DbHandler.class.getSimpleName(), "\n\n###########  BEFORE  ############");
        printDataBase(database);
        File serializedDbFile;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            serializedDbFile = getTemporaryDbFile();
            try {
                fos = new FileOutputStream(serializedDbFile);
                oos = new ObjectOutputStream(fos);
                // The version code is written first so the reader can pick the right layout before
                // reading any object.
                oos.writeInt(CallsAutoresponderApplication.getVersionCode(context));

                ArrayList<Status> statuses = statusDao.getAllStatuses();
                // Each status is filled before writing so its message, attachments, contact lists
                // and block list are serialized with it.
                for (Status status : statuses) {
                    updateAllStatusData(status, false);
                }

                oos.writeObject(statuses);

                ArrayList<Profile> profiles = profileDao.getAllProfiles();

                // Writing the count before the profile/preference pairs lets the reader loop an
                // exact number of times.
                oos.writeInt(profiles.size());
                //save preferences for every profile
                for (Profile profile : profiles) {
                    oos.writeObject(profile);

                    SharedPreferenceData spd = new SharedPreferenceData(context.getApplicationContext(), profile.getId());

                    Logger.verbose(DbHandler.class.getSimpleName(), "SharedPreferenceData [" + spd.toString() + "]");

                    oos.writeObject(spd);
                }
                oos.flush();

            } catch (Exception e) {
                Logger.error(DbHandler.class.getSimpleName(), "serializeDataBase exception=" + e.getMessage(), e);
                // On a write error whatever was written stays on disk, but null is returned.
                // deleteTemporaryDbFile can remove that file.
                serializedDbFile = null;
            } finally {
                // Closing the object stream also closes fos, so the second close that follows is
                // harmless.
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        //silent catch
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        //silent catch
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(DbHandler.class.getSimpleName(), "serializeDataBase exception=" + e.getMessage(), e);
            serializedDbFile = null;
        }

        return serializedDbFile;

    }

    /**
     * status must not be null. If its message is missing, the method returns early and leaves the
     * status's message and lists as they were.
     */
    public void updateAllStatusData(Status status, boolean isRequestFullData) {
        int statusId = status.getId();
        //get message
        Message message = messageDao.getMessage(status.getMessageId());

        if (message == null) {
            Logger.info(DbHandler.class.getSimpleName(), "updateAllStatusData message is missing. Return. status=" + status.describe());
            return;
        }

        //get attachments for message if exists
        ArrayList<Attachment> attachments = attachmentDao.getByMessageId(message.getId());
        message.setAttachments(attachments);
        status.setMessage(message);

        // The refresh runs before the lists are read so the lists hold refreshed ids for list
        // types 1, 2 and 3.
        if (isRequestFullData) {
            //get fresh contacts ids by lookup keys( from phone lists )
            contactDao.refreshContactIdsByLookups(context, statusId, 1);
            contactDao.refreshContactIdsByLookups(context, statusId, 2);
            contactDao.refreshContactIdsByLookups(context, statusId, 3);
        }

        //get valid status contact lists
        status.setContactsByType(1, contactDao.getContactsByStatus(statusId, 1));
        status.setContactsByType(2, contactDao.getContactsByStatus(statusId, 2));
        status.setContactsByType(3, contactDao.getContactsByStatus(statusId, 3));
        status.setBlockDataList(blockDao.getBlockList(statusId));

        Logger.info(DbHandler.class.getSimpleName(), "updateAllStatusData " + status.describe());
    }

    /**
     * Always the same path inside the attachments storage directory. createNewFile returns false
     * when the file already exists; FileOutputStream then truncates it, so an export always
     * overwrites the previous one.
     */
    public File getTemporaryDbFile() throws IOException {
        File tmpDir = FileUtils.getAppStorageDir("attachments", -1);

        File serializedDbFile = new File(tmpDir, "serialized_autoresponses.db");

        if (!serializedDbFile.getParentFile().exists()) {
            boolean result = serializedDbFile.getParentFile().mkdirs();
            if (Logger.debugEnabled) {
                Logger.info(DbHandler.class.getSimpleName(), "create tmp directory created=" + result);
            }
        }

        Logger.info(DbHandler.class.getSimpleName(), "createNewFile created=" + serializedDbFile.createNewFile());

        return serializedDbFile;
    }

    /**
     * The parameter is the serialized file itself. A null file makes FileInputStream throw, which
     * is caught, and the method returns false without touching the database.
     */
    public boolean deSerializeDataBase(File filesDir) {

        Logger.info(DbHandler.class.getSimpleName(), "deSerializeDataBase serializedDbFile=" + filesDir);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        boolean inTransaction = false;
        try {
            if(filesDir!=null){
                Logger.info(DbHandler.class.getSimpleName(), "deSerializeDataBase serializedDbFile exists=" + filesDir.exists()+ " length="+filesDir.length());
            }
            fis = new FileInputStream(filesDir);
            ois = new ObjectInputStream(fis);

            // The layout depends on this header: versions below serializationVersion hold one
            // preferences object before the statuses and a whole profile list after them.
            int versionCode = ois.readInt();
            Logger.info(DbHandler.class.getSimpleName(), "deSerializeDataBase versionCode=" + versionCode);
            SharedPreferenceData sharedPreferenceData = null;

            if (versionCode < CallsAutoresponderApplication.serializationVersion) {
                sharedPreferenceData = (SharedPreferenceData) ois.readObject();
            }

            ArrayList<Status> statuses = (ArrayList<Status>) ois.readObject();
            for (Status status : statuses) {
                Logger.verbose(DbHandler.class.getSimpleName(), "deSerialize status " + status.describe());
            }

            ArrayList<Profile> profiles = new ArrayList<>();
            if (versionCode < CallsAutoresponderApplication.serializationVersion) {
                profiles = (ArrayList<Profile>) ois.readObject();

                for (Profile profile : profiles) {
                    // In the older layout the single preferences object is saved under every
                    // profile id.
                    sharedPreferenceData.saveToPreferences(context.getApplicationContext(),profile.getId());
                }
            } else {
                int size = ois.readInt();//profiles size
                Logger.verbose(DbHandler.class.getSimpleName(), "deSerialize profileCount " + size);
                for (int id = 0; id < size; id++) {
                    Profile profile = (Profile) ois.readObject();
                    Logger.verbose(DbHandler.class.getSimpleName(), "deSerialize profile " + (profile == null ? "NULL" : profile.describe()));
                    profiles.add(profile);

                    SharedPreferenceData spd = (SharedPreferenceData) ois.readObject();
                    // Preferences are saved before the transaction begins, so they stay saved even
                    // if the database import that follows rolls back.
                    spd.saveToPreferences(context.getApplicationContext(), profile.getId());
                }
            }

            Logger.verbose(DbHandler.class.getSimpleName(), "deSerializeDataBase statuses size=" + statuses.size() + "profiles size=" + profiles.size());
            //start processing
            database.beginTransaction();
            inTransaction = true;
            deleteTable("profilers");
            deleteTable("statuses");
            deleteTable("messages");
            deleteTable("contact_lists_2");
            deleteTable("block_lists");

            //insert all data statuses ->profiles
            Hashtable<String, Integer> allStatusesMap = new Hashtable<>();

            for (Status nextStatus : statuses) {
                Logger.verbose(DbHandler.class.getSimpleName(), "deserialize next " + nextStatus.describe());

                int updatedStatusId = checkAndAdd(nextStatus, true);
                Logger.verbose(DbHandler.class.getSimpleName(), "add new status new id=" + updatedStatusId + " " + nextStatus.describe());

                // Names whose insert failed (-1) stay out of the map.
                if (updatedStatusId > -1) {
                    allStatusesMap.put(nextStatus.getName(), updatedStatusId);
                }
            }

            //process profiles
            for (Profile nextProfile : profiles) {
                updateProfileStatus(nextProfile, allStatusesMap);
                profileDao.createProfile(nextProfile);
            }
            Logger.verbose(DbHandler.class.getSimpleName(), "\n\n###########  AFTER  ############");
            printDataBase(database);

            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error(DbHandler.class.getSimpleName(), "deSerializeDataBase exception=" + e.getMessage(), e);
        } finally {
            // The flag limits endTransaction to imports that actually began a transaction; a
            // failure while reading the stream never reaches the database.
            if (inTransaction) {
                database.endTransaction();
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    //silent catch
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    //silent catch
                }
            }
        }
        return false;
    }

    /**
     * Removes every row. Errors are swallowed, so inside the import transaction a failed delete
     * does not abort the import.
     */
    public void deleteTable(String tableName) {
        try {
            database.delete(tableName, null, null);

            if (Logger.debugEnabled) {
                Logger.info(DbHandler.class.getSimpleName(), "delete all");
            }
        } catch (Exception ex) {
            if (Logger.debugEnabled) {
                Logger.debug(DbHandler.class.getSimpleName(), "Delete Phone Data exception : " + ex.toString());
            }
        }
    }

    /**
     * Finds the new id through the name of the Status embedded in the profile. An absent name
     * unboxes null and throws, which deSerializeDataBase catches, rolling back the whole import.
     */
    private void updateProfileStatus(Profile nextProfile, Hashtable<String, Integer> allStatusesMap) {
        int updatedStatusId = allStatusesMap.get(nextProfile.getStatus().getName());
        nextProfile.setStatusId(updatedStatusId);
        Logger.verbose(DbHandler.class.getSimpleName(), "updateProfileStatus updatedStatusId=" + updatedStatusId + " " + nextProfile.describe());
    }

    /**
     * Returns the new status id, or -1 on a name clash without override or on any exception. Rows
     * written before an exception stay unless a caller's transaction rolls them back.
     */
    public int checkAndAdd(Status status, boolean override) {

        try {
            Logger.verbose(DbHandler.class.getSimpleName(), "addStatus override=" + override + " " + status.describe());

            // An empty name is replaced from the old id: a status with id 4 becomes "Status4".
            if (TextUtils.isEmpty(status.getName())) {
                status.setName("Status" + status.getId());
                Logger.verbose(DbHandler.class.getSimpleName(), "addStatus set status name =" + status.getName());
            }
            boolean isStatusNameExist = statusDao.hasStatusName(status.getName());

            if (isStatusNameExist) {
                if (!override) {
                    Logger.verbose(DbHandler.class.getSimpleName(), "exist Not override return -1");
                    return -1;
                } else {
                    Logger.verbose(DbHandler.class.getSimpleName(), "exist override");
                    // With override the existing status of that name is deleted before the new one
                    // is inserted, so a later duplicate name replaces an earlier one.
                    statusDao.deleteStatusByName(status.getName());
                }
            }

            long statusId = statusDao.createStatus(status);

            //update and insert message
            Message message = status.getMessage();
            // The message is stored under the new status id, and the id returned by its insert is
            // used for the attachments and the link.
            message.setStatusId((int) statusId);
            int messageId = (int)messageDao.insertMessageObject(message);

            //insert attachments, it will pick attachments from message itself
            attachmentDao.insertAll(messageId, status.getMessage().getAttachments());

            // The link is made only after the message insert, since the message id is unknown
            // until then.
            statusDao.assignMessage((int) statusId, messageId);

            //insert contacts list
            ArrayList<ContactData> contactNames = status.getContactsByType(1);
            contactDao.insertContactsToListByLookups((int) statusId, 1, getContactNames(contactNames), null);

            //second import numbers as usual
            for (ContactData contData : status.getContactsByType(2)) {
                // List type 2 is inserted one contact at a time, each with its own message text,
                // while types 1 and 3 go in as bulk lookup-key arrays.
                String[] phones = {contData.getLookupKey()};
                contactDao.insertContactsToList((int) statusId, 2, phones, contData.getMessageText(), null);
            }

            //third insert exclude list
            ArrayList<ContactData> excludeList = status.getContactsByType(3);
            contactDao.insertContactsToListByLookups((int) statusId, 3, getContactNames(excludeList), null);

            //forth insert block
            ArrayList<BlockData> blockList = status.getBlockDataList();
            blockDao.insertAll((int) statusId, blockList);

            return ((int) statusId);
        } catch (Exception e) {
            Logger.error(DbHandler.class.getSimpleName(), "addStatus exception: " + e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Each status_messages entry is stored at 1-based position index+1. Entries containing "$$"
     * become type-2 messages with empty text plus parsed attachment rows; the rest become type-1
     * messages holding the text. Any exception rolls back every entry.
     */
    public static void insertDefaultStatusMessages(Context context, SQLiteDatabase database) {
        String[] defaultStatusMessages = context.getResources().getStringArray(R.array.status_messages);

        try {
            database.beginTransaction();
            for (int index = 0; index < defaultStatusMessages.length; index++) {
                String next = defaultStatusMessages[index];

                if (Logger.debugEnabled) {
                    Logger.info(DbHandler.class.getSimpleName(), "inserted next default message : " + next);
                }

                if (next.indexOf("$$") >= 0) {
                    //message contains attachment tags
                    long messageId = MessageTable.insertMessage(database, 2, "", index + 1);

                    //parse every $$ tag
                    ArrayList<Attachment> parsedAttachments = Attachment.parseAttachments(context, messageId, next);

                    for (Attachment item : parsedAttachments) {

                        AttachmentTable.insertAttachment(database, messageId, item.getType(), item.getFileName(), item.getFilePath());
                    }

                } else {
                    //just store default message
                    MessageTable.insertMessage(database, 1, next, index + 1);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.debugEnabled) {
                Logger.debug(DbHandler.class.getSimpleName(), "Init Default Statuses exception : " + e.toString());
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Uses the first entries of the statuses and status_messages arrays, inserting a status, a
     * type-1 message, the link between them, then a profile on that status. It returns the profile
     * id or -1. There is no transaction here, so a failure partway keeps the rows already
     * inserted.
     */
    public static long initDefaultBusyProfile(Context context, SQLiteDatabase db) {
        Logger.debug(DbHandler.class.getSimpleName(), "initDefaultBusyProfile");
        long profileId;
        try {
            String defaultStatusName = context.getResources().getStringArray(R.array.statuses)[0];
            String defaultStatusMessage = context.getResources().getStringArray(R.array.status_messages)[0];

            long statusId = StatusesTable.insertDefaultStatus(db, defaultStatusName);
            long messageId = MessageTable.insertMessage(db, 1, defaultStatusMessage, (int) statusId);

            StatusesTable.assignMessageToStatus(db, statusId, messageId);

            profileId = ProfilesTable.insertDefaultProfile(db, statusId);

        } catch (Exception e) {
            profileId = -1;
            if (Logger.debugEnabled) {
                Logger.debug(DbHandler.class.getSimpleName(), "Init Default Statuses exception : " + e.toString());
            }
        }

        return profileId;
    }

    /**
     * Works only on the database passed in and never touches the singleton's fields. Default
     * messages are inserted before status types and statuses.
     */
    public static void initDefaultData(Context context, SQLiteDatabase db) {
        insertDefaultStatusMessages(context, db);
        StatusTypesTable.insertDefaultStatusTypes(context, db);
        StatusesTable.insertDefaultStatuses(context, db);
    }

    /**
     * Rebuilds the path used by getTemporaryDbFile without creating any directory. It returns
     * false when the file is absent or cannot be deleted.
     */
    public boolean deleteTemporaryDbFile( ) {

        File serializedDbFile;
        File tmpDir = FileUtils.getAppStorageDir("attachments", -1);

        serializedDbFile = new File(tmpDir, "serialized_autoresponses.db");

        boolean done = false;
        if (serializedDbFile.exists()) {
            done = serializedDbFile.delete();
            Logger.info(DbHandler.class.getSimpleName(), "deleteTemporaryDbFile done=" + done);
        } else {
            Logger.info(DbHandler.class.getSimpleName(), "TemporaryDbFile does not exist");
        }
        return done;
    }

    /**
     * Takes the same class lock as getInstance, so a close cannot interleave with construction.
     * The next getInstance builds a fresh handle and fresh helpers.
     */
    public static synchronized void closeDatabase() {
        if (instance != null) {
            if (instance.database != null) {
                instance.database.close();
            }
            instance.database = null;
            instance = null;
        }
    }

    /**
     * Reads fixed column positions: 0 record id, 1 profile id, 2 run id, 3 start time, 4 status, 5
     * lookup key, 6 phone, 7 message id, 9 display name, 10 image blob, 11 sent type, 12 delivery
     * type. Column 8 is not read.
     */
    public SentData getSentDataFromCursor(Cursor sendingCursor) {

        SentData sentData = new SentData();
        sentData.setRecordId(sendingCursor.getInt(0));
        sentData.setProfileId(sendingCursor.getLong(1));
        sentData.setRunId(sendingCursor.getInt(2));
        sentData.setStartTime(sendingCursor.getLong(3));
        sentData.setStatus(sendingCursor.getInt(4));
        sentData.setContactLookup(sendingCursor.getString(5));
        sentData.setPhoneNumber(sendingCursor.getString(6));
        sentData.setDisplayName(sendingCursor.getString(9));
        sentData.setSentType(sendingCursor.getInt(11));
        sentData.setDeliveryType(sendingCursor.getInt(12));

        int messageId = sendingCursor.getInt(7);
        Message message = getMessageDao().getMessage(messageId);
        String sentText;

        // The text depends on the message: no message gives "", type 1 gives its text, type 2
        // joins the file contents of its type-4 attachments in list order, and any other type
        // gives null.
        if (message == null) {
            sentText = "";
        } else if (message.getType() == 1) {
            sentText = message.getText();
        } else if (message.getType() == 2) {
            ArrayList<Attachment> attachments = getAttachmentDb().getByMessageId(message.getId());
            StringBuilder sb = new StringBuilder();
            for (Attachment next : attachments) {
                if (next.getType() == 4) {
                    //txt attachment
                    sb.append(FileUtils.readFileToString(next.getFilePath()));
                }
            }
            sentText = sb.toString();
        } else {
            sentText = null;
        }
        sentData.setSentText(sentText);

        // A null blob leaves the bitmap unset. decodeByteArray returns null for data it cannot
        // decode.
        byte[] blob = sendingCursor.getBlob(10);
        if (blob != null) {
            sentData.setBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length));
        }
        return sentData;
    }
}
