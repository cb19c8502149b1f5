/*
 * Stores per-status contact lists in the contact_lists_2 SQLite table. Each row ties a status id
 * and list type to a contact's lookup key, display name, resolved contact id and optional message
 * id. Rows are written with only the lookup key; refreshContactIdsByLookups later resolves each
 * key through ContactsHandler and writes contact_id. isContactExist matches on that column, so a
 * refresh must run before a duplicate check can see new rows. Message text lives in a separate
 * message store reached through the lazily fetched DbHandler, which readContactData needs set
 * before it runs.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import listeners.ProgressListener;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;

import logging.Logger;

import java.util.ArrayList;

public class ContactListV2Table {

    /**
     * Schema for the table; lookup defaults to an empty string and contact_id stays null after
     * insertContact, which never sets it, until a refresh resolves it.
     */
    public static final String CREATE_TABLE_SQL = "create table "
            + "contact_lists_2" + "("
            + "_id" + " integer primary key autoincrement, "
            + "status_id" + " integer, "
            + "type" + " integer, "
            + "lookup" + "  text default '',"
            + "contact_id" + " long, "
            + "display_name" + " VARCHAR(500) NOT NULL, "
            + "message_id" + " integer );";

    private static final String[] messageIdColumns =
            new String[] {"message_id"};

    private static final String[] statusIdColumns = 
            new String[] {"status_id"};

    public static final String[] idColumns =
            new String[] {"_id"};

    public static final String[] lookupColumns =
            new String[] {"_id",
                          "lookup"};

    public static final String[] contactColumns =
            new String[] {"_id",
                          "lookup",
                          "contact_id",
                          "display_name",
                          "message_id"};

    /**
     * Takes two arguments in the order status id, list type; every status-and-type query here
     * passes them that way.
     */
    public static final String statusTypeSelection =
            "status_id" + "=? AND "
                    + "type" + "=?";

    /**
     * Same as statusTypeSelection plus a third argument, the contact id resolved from a lookup
     * key, as built by isContactExist.
     */
    public static final String statusTypeContactSelection =
            "status_id" + "=? AND "
                    + "type" + "=? AND "
                    + "contact_id" + "=?";

    private static final String idSelection =
            "_id" + "=?";

    private static final String typeSelection =
            "type" + "=?";

    private static final String messageIdSelection =
            "message_id" + "=?";

    /**
     * Sorts by upper-cased name so ordering ignores letter case, e.g. "bob" sorts before "Carl",
     * whereas a plain comparison would put "Carl" first.
     */
    public static final String orderByName =
            "Upper(" + "display_name" + ") asc";

    /**
     * Resolves lookup keys to contact ids and display names; fetched once in the constructor.
     */
    private ContactsHandler statusManager;

    private SQLiteDatabase database;
    private Context context;

    /**
     * Left null by the constructor and fetched on first use by the methods that touch messages;
     * readContactData alone does not fetch it.
     */
    private DbHandler dbHandler;

    public ContactListV2Table(Context c, SQLiteDatabase db) {
        this.context = c;
        this.database = db;
        this.statusManager = ContactsHandler.getInstance(context);
    }

    // Returns pairs of row id and the contact id currently resolved from the stored lookup key.
    private ArrayList<String[]> queryContactIdsByLookups(final Context context,
                                                         final int statusId,
                                                         final int type) {
        Cursor cursor = null;
        try {
            final ArrayList<String[]> oldContactIds = new ArrayList<String[]>();
            final ContactsHandler sh = ContactsHandler.getInstance(this.context);
            String[] args = new String[] {
                    String.valueOf(statusId),
                    String.valueOf(type)};
            cursor = database.query(
                    "contact_lists_2",
                    lookupColumns, statusTypeSelection, args, null, null,
                    orderByName);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String lookup = cursor.getString(1);
                    // The id comes from the current contact data, not from the stored contact_id
                    // column, so the update that follows overwrites whatever was stored.
                    long cId = sh.getContactIdByLookup(lookup);
                    Logger.debug("ContactListV2Tbl",
                            "next data id=" + id + " lookup=" + lookup +
                                    " contactId=" + cId);
                    oldContactIds.add(new String[] { id, String.valueOf(cId) });
                }
                // An empty list is returned when no row matches; null only when the cursor is null
                // or a step throws, and updateContactIds treats both the same way.
                return oldContactIds;
            } else {
                if (Logger.DEBUG) {
                    Logger.debug("ContactListV2Tbl",
                            "refreshContactIdsByLookups not need. No data.");
                }
            }
        } catch (Exception e) {
            Logger.error("ContactListV2Tbl",
                    "RefreshContactIdsByLookups exception : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes each pair's contact id (item[1]) into the row whose _id is item[0]; pairs come from
     * queryContactIdsByLookups.
     */
    private void updateContactIds(final ArrayList<String[]> oldContactIds) {
        if (oldContactIds == null  ||  oldContactIds.size() == 0) {
            Logger.debug("ContactListV2Tbl",
                    "updateContactIds for null or empty list. return.");
            return;
        }
        try {
            // All updates share one transaction: if any update throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back every row, leaving all old contact ids in
            // place.
            database.beginTransaction();
            for (String[] item : oldContactIds) {
                ContentValues values = new ContentValues();
                values.put("contact_id",
                        item[1]);
                database.update("contact_lists_2",
                            values,
                            idSelection,
                            new String[] {
                                    item[0]
                            });
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("ContactListV2Tbl",
                    "updateContactIds exception : " + e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Despite the parameter name, the values are matched against the row _id column, not
     * contact_id; a null or empty list deletes nothing.
     */
    public void deleteContacts(final ArrayList<Long> contactIds) {
        if (contactIds != null && contactIds.size() != 0) {
            StringBuilder inStatement = new StringBuilder();
            inStatement.append("_id");
            inStatement.append(" IN (");
            for (Long itemId : contactIds) {
                inStatement.append(itemId.longValue());
                inStatement.append(",");
            }
            // Swaps the trailing comma for the closing bracket: [4, 7] builds "_id IN (4,7," and
            // becomes "_id IN (4,7)". The list is non-empty here, so there is always a comma to
            // replace.
            inStatement.replace(inStatement.length() - 1,
                    inStatement.length(), ")");
            int rows = database.delete(
                    "contact_lists_2",
                    inStatement.toString(),
                    null);
            Logger.debug("ContactListV2Tbl",
                    "deleted from contact_lists_2 " + rows + " rows.");
        }
    }

    /**
     * Reads by position, so the cursor must use contactColumns order: _id, lookup, contact_id,
     * display_name, message_id. dbHandler must be set before any row with a message id is
     * read.
     */
    public ContactData readContactData(ContactsHandler sh, Cursor c) {
        int id = c.getInt(0);
        String lookup = c.getString(1);
        long contactId = c.getLong(2);
        String displayName = c.getString(3);
        int messageId = c.getInt(4);

        ContactData contact = new ContactData(id,
                                            lookup,
                                            displayName);
        contact.setContactId(contactId);
        contact.setMessageId(messageId);
        // Rows inserted without text store -1, so only a positive id triggers a message lookup; a
        // message with empty text leaves the contact's text unset.
        if (messageId > 0) {
            Message message = dbHandler.getMessageDao().getMessage(messageId);
            if (!TextUtils.isEmpty(message.getText())) {
                contact.setMessageText(message.getText());
            }
        }

        Logger.debug("ContactListV2Tbl", "next contact " + id +
                " lookup " + lookup +
                " displayName " + displayName +
                " contactId=" + contactId +
                " msg " + contact.getMessageText());

        return contact;
    }

    /**
     * Returns the rows for one status and list type, ordered by name ignoring case, each built by
     * readContactData. An empty list means no rows; null means the query threw or gave no cursor.
     * Errors are logged only when Logger.DEBUG is set.
     */
    public ArrayList<ContactData> getContactsByStatus(int statusId, int type) {
        Cursor cursor = null;
        try {
            String[] selectionArgs =
                    new String[] { String.valueOf(statusId),
                                    String.valueOf(type) };

            final ContactsHandler sh = ContactsHandler.getInstance(context);

            cursor =
                    database.query("contact_lists_2",
                            contactColumns,
                            statusTypeSelection,
                            selectionArgs,
                            null,
                            null,
                            orderByName);

            if (cursor != null) {
                // Set here because readContactData uses dbHandler to load message text.
                if (dbHandler == null) {
                    dbHandler = DbHandler.getInstance(context);
                }

                ArrayList<ContactData> result = new ArrayList<ContactData>();

                while (cursor.moveToNext()) {
                    ContactData contact = readContactData(sh, cursor);
                    result.add(contact);
                }
                return result;
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("ContactListV2Tbl",
                        "Error get Statuses", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Counts rows for one status and list type by running the full contact query and reading its
     * row count; returns 0 on error, on a null cursor, or when nothing matches.
     */
    public int getContactsCount(int statusId, int type) {
        Cursor cursor = null;
        try {
            String[] selectionArgs =
                    new String[] { String.valueOf(statusId),
                                    String.valueOf(type) };
            cursor = database.query("contact_lists_2",
                                        contactColumns,
                                        statusTypeSelection,
                                        selectionArgs,
                                        null,
                                        null,
                                        orderByName);

            if (cursor != null) {
                Logger.debug("ContactListV2Tbl",
                        "getContactsByStatus " + statusId + " type " + type +
                                " return " + cursor.getCount());
                return cursor.getCount();
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("ContactListV2Tbl",
                        "Error getContactsCount", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug("ContactListV2Tbl",
                "getContactsByStatus " + statusId + " type " + type +
                        " return 0");
        return 0;
    }

    /**
     * Inserts one row and returns its new _id, or -1 if the insert fails or anything inside
     * throws. contact_id is left unset; the list methods run refreshContactIdsByLookups afterwards
     * to fill it.
     */
    public long insertContact(final int statusId, final int type,
                              final String lookup, final String displayName,
                              final String messageText) {
        try {
            long messageId = -1;
            // A non-empty text gets its own message record, created with type 1 and this status
            // id; without text message_id stays -1, which readContactData skips.
            if (!TextUtils.isEmpty(messageText)) {
                if (dbHandler == null) {
                    dbHandler = DbHandler.getInstance(context);
                }
                messageId = dbHandler.getMessageDao().insertMessageFields(1, messageText, statusId);
            }

            ContentValues values = new ContentValues();
            values.put("status_id",
                            statusId);
            values.put("type",
                            type);
            values.put("lookup",
                            lookup);
            values.put("display_name",
                            displayName);
            values.put("message_id",
                            messageId);

            long result =
                    database.insert("contact_lists_2",
                        null,
                        values);
            Logger.debug("ContactListV2Tbl",
                    "insertContactsToList insert id " + result +
                            " for status " + statusId +
                            " list type " + type +
                            " contact lookup " + lookup +
                            " displayName " + displayName);
            return result;
        } catch (Exception e) {
            Logger.error("ContactListV2Tbl",
                    "Init Default Statuses exception : " + e.toString());
        }
        return -1;
    }

    /**
     * Adds each lookup not already in the list, resolving its display name through statusManager,
     * then refreshes contact ids for the whole list and reports finish. Progress is count * 100 /
     * size with integer division: for three lookups the listener sees 33, 66, 100.
     */
    public void insertContactsToList(final int statusId, final int type,
                                     final String[] contactsLookups,
                                     final String messageText,
                                     final ProgressListener listener) {
        if (contactsLookups == null  ||  contactsLookups.length == 0) {
            Logger.debug("ContactListV2Tbl",
                    "insertContactsToList has null or empty list. return.");
            return;
        }
        Logger.debug("ContactListV2Tbl",
                "insertContactsToList status_id=" + statusId +
                        " list_type=" + type +
                        " contactsLookups.size=" + contactsLookups.length);
        final int size = contactsLookups.length;
        if (dbHandler == null) {
            dbHandler = DbHandler.getInstance(context);
        }
        int count = 0;
        for (String lookup : contactsLookups) {
            // The check runs without a refresh, so it compares against contact ids stored by the
            // last refresh.
            if (!isContactExist(lookup, statusId, type, false)) {
                long id = insertContact(statusId, type, lookup,
                        statusManager.getDisplayNameByLookup(lookup),
                        messageText);
                Logger.debug("ContactListV2Tbl",
                        "insert to list next contact id=" + id + " lookup=" + lookup);
            } else {
                Logger.debug("ContactListV2Tbl",
                        "DON'T insert to list next contact lookup=" + lookup + " : already exist");
            }
            if (listener != null) {
                count++;
                listener.onProgress(count * 100 / size);
            }
        }
        // Fills contact_id for the rows just inserted, which later isContactExist calls rely on.
        refreshContactIdsByLookups(context, statusId, type);
        if (listener != null) {
            listener.onFinish(1, null);
        }
    }

    /**
     * Each entry is read as [0] lookup key and [1] display name, and is skipped when [2] is empty
     * or the lookup is already in the list. Filtering and inserting are separate passes that each
     * report progress of at most 50, and the inserts run in one transaction so they commit or roll
     * back together.
     */
    public void insertContactDataToList(final Context context,
                                        final int statusId, final int type,
                                        final ArrayList<String[]> contactDataList,
                                        final String messageText,
                                        final ProgressListener providedListener) {
        if (contactDataList == null  ||  contactDataList.isEmpty()) {
            Logger.debug("ContactListV2Tbl",
                    "insertContactToList has null or empty list. return.");
            return;
        }

        Logger.debug("ContactListV2Tbl",
                "insertContactToList status_id=" + statusId +
                        " list_type=" + type +
                        " contactDataList.size=" + contactDataList.size());

        // Brings existing rows' contact ids up to date first, so the duplicate checks below match
        // against current contact data.
        refreshContactIdsByLookups(context, statusId, type);

        ArrayList<String[]> contactsToInsert =
                new ArrayList<String[]>();
        int size = contactDataList.size();
        try {
            int count = 0;
            for (String[] contactData : contactDataList) {
                if (TextUtils.isEmpty(contactData[2]) ||
                        isContactExist(contactData[0], statusId, type, false)) {
                    continue;
                }
                contactsToInsert.add(contactData);
                if (providedListener != null) {
                    count++;
                    providedListener.onProgress(count * 50 / size);
                }
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("ContactListV2Tbl",
                        "remove existing and empty contacts from list exception : " +
                                e.toString());
            }
        }
        // Progress for the insert pass is scaled to the kept count; if nothing was kept the size
        // is 0, but the loop body never runs, so there is no division by zero.
        size = contactsToInsert.size();

        if (Logger.DEBUG) {
            Logger.debug("ContactListV2Tbl", "contactsToInsert.size()=" + contactsToInsert.size());
        }

        try {
            database.beginTransaction();

            int count = 0;
            for (String[] contactData : contactsToInsert) {
                insertContact(statusId, type, contactData[0], contactData[1],
                                messageText);
                if (providedListener != null) {
                    count++;
                    providedListener.onProgress(count * 50 / size);
                }
            }
            // onFinish is reached only when the loop completes without throwing; insertContact
            // catches its own errors and returns -1, so one failed row does not stop the others.
            database.setTransactionSuccessful();
            if (providedListener != null) {
                providedListener.onFinish(1, null);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("ContactListV2Tbl",
                        "insertContactToList exception : " +
                                e.toString());
            }
        } finally {
            database.endTransaction();
        }
        // Resolves contact_id for the newly inserted rows.
        refreshContactIdsByLookups(context, statusId, type);
    }

    /**
     * Resolves the lookup to its current contact id and reports whether the status and type list
     * holds a row with that id; e.g. a lookup resolving to 42 in status 3, type 1 queries with
     * "3", "1", "42". An empty lookup or a failed query gives false. Pass refreshFirst to update
     * the list's stored ids beforehand.
     */
    public boolean isContactExist(final String lookup,
                                  final int statusId, final int type,
                                  boolean refreshFirst) {
        if (TextUtils.isEmpty(lookup)) {
            return false;
        }
        if (refreshFirst) {
            refreshContactIdsByLookups(context, statusId, type);
        }
        Cursor cursor = null;
        long contactId = statusManager.getContactIdByLookup(lookup);
        Logger.debug("ContactListV2Tbl", "isContactExist contactId=" + contactId);
        try {
            String[] selectionArgs =
                    new String[] { String.valueOf(statusId),
                                    String.valueOf(type),
                                    String.valueOf(contactId) };
            cursor = database.query("contact_lists_2",
                        idColumns,
                        statusTypeContactSelection,
                        selectionArgs,
                        null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Logger.debug("ContactListV2Tbl", "isContactExist return TRUE for lookup " + lookup +
                        " contactId=" + contactId +
                        " status " + statusId + " list type " + type);
                return true;
            }
        } catch (Exception e) {
            Logger.error("ContactListV2Tbl", "Error isContactExist", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug("ContactListV2Tbl", "isContactExist return FALSE for lookup " + lookup +
                " contactId=" + contactId +
                " status " + statusId + " list type " + type);
        return false;
    }

    /**
     * Runs the two steps in order: read every row's freshly resolved id, then write them back in
     * one transaction; when the read yields null or nothing, no update is made.
     */
    public void refreshContactIdsByLookups(Context context, int statusId, int type) {
        if (Logger.DEBUG) {
            Logger.debug("ContactListV2Tbl", "refreshContactIdsByLookups");
        }
        ArrayList<String[]> oldContactIds =
                queryContactIdsByLookups(context, statusId, type);

        updateContactIds(oldContactIds);
    }

    /**
     * Passes a null message text, so the rows get no message and store -1 in message_id.
     */
    public void insertContactsToListByLookups(final int statusId, final int type,
                                              final String[] contactDataList,
                                              final ProgressListener listener) {
        insertContactsToList(statusId, type, contactDataList, null, listener);
    }

    /**
     * Same as insertContactDataToList for entries shaped [lookup, name, ...], with a null message
     * text so no message is stored.
     */
    public void insertContactDataListToList(final Context context,
                                             final int statusId, final int type,
                                             final ArrayList<String[]> contactDataList,
                                             final ProgressListener listener) {
        insertContactDataToList(context, statusId, type, contactDataList, null, listener);
    }

    /**
     * Replaces the text of the message linked to the row with this _id. A row without a message
     * (message_id -1) matches no message, so nothing changes.
     */
    public void updateMessage(final long id, final String messageText) {
        // Errors from the query or the message store are not caught here and reach the caller.
        Cursor cursor = null;
        try {
            cursor = database.query("contact_lists_2", messageIdColumns, idSelection,
                    new String[] { String.valueOf(id) }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (dbHandler == null) {
                    dbHandler = DbHandler.getInstance(context);
                }
                // Type 1 as in insertContact, which stores the text as a plain message.
                dbHandler.getMessageDao().updateMessage(cursor.getInt(0), 1, messageText);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
