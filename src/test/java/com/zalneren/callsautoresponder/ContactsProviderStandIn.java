package com.zalneren.callsautoresponder;

import static android.database.DatabaseUtils.sqlEscapeString;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Android's contacts provider (com.android.contacts), which Robolectric lacks: raw
 * contacts aggregate one-to-one into contacts, data rows, groups, the group summary, the lookup,
 * filter and phone-lookup URIs, on an in-memory SQLite database. {@link #install()} registers it;
 * {@link #addContact} inserts a contact through the ContentResolver as the phone's contacts app does.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final String HAS_PHONE = "(SELECT count(*)>0 FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id"
            + " WHERE r.contact_id=c._id AND d.mimetype='" + Phone.CONTENT_ITEM_TYPE + "')";
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** A contact of the given account with a name and a mobile number; returns its raw contact id. */
    public static long addContact(ContentResolver resolver, String accountName, String accountType, String name, String phone) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        return rawId;
    }

    /** A contact group of the account holding the given raw contacts; returns the group id. */
    public static long addGroup(ContentResolver resolver, String accountName, String accountType, String title, long... rawIds) {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        group.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        group.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        long groupId = ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, group));
        for (long rawId : rawIds) {
            ContentValues member = new ContentValues();
            member.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            member.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
            resolver.insert(ContactsContract.Data.CONTENT_URI, member);
        }
        return groupId;
    }

    /** The display names of the phone's contacts, sorted. */
    public static List<String> names(ContentResolver resolver) {
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"display_name"}, null, null, "display_name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataCols = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataCols.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, display_name TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0" + dataCols + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, notes TEXT, account_name TEXT,"
                + " account_type TEXT, group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW v_contacts AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name,"
                + " c.display_name AS display_name_primary, " + HAS_PHONE + " AS has_phone_number FROM contacts c");
        db.execSQL("CREATE VIEW v_data AS SELECT data.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, c.lookup AS lookup, c.display_name AS display_name,"
                + " " + HAS_PHONE + " AS has_phone_number, 1 AS in_visible_group"
                + " FROM data JOIN raw_contacts r ON data.raw_contact_id=r._id JOIN contacts c ON r.contact_id=c._id");
        db.execSQL("CREATE VIEW v_groups_summary AS SELECT g.*, (SELECT count(DISTINCT contact_id) FROM v_data"
                + " WHERE mimetype='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                + "' AND data1=g._id) AS summ_count FROM groups g");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = null;
        switch (path.get(0)) {
            case "contacts":
                table = "v_contacts";
                if (path.size() > 2 && path.get(1).equals("lookup")) {
                    where = "lookup=" + sqlEscapeString(path.get(2));
                } else if (path.size() > 2 && path.get(1).equals("filter")) {
                    where = "display_name LIKE " + sqlEscapeString("%" + path.get(2) + "%");
                }
                break;
            case "raw_contacts":
                table = "raw_contacts";
                String account = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
                if (account != null) {
                    where = "account_name=" + sqlEscapeString(account) + " AND account_type="
                            + sqlEscapeString(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
                }
                break;
            case "data":
                table = "v_data";
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    where = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
                }
                break;
            case "phone_lookup":
                table = "v_contacts";
                StringBuilder ids = new StringBuilder("-1");
                try (Cursor phones = db.rawQuery("SELECT contact_id, data1 FROM v_data WHERE mimetype=?",
                        new String[]{Phone.CONTENT_ITEM_TYPE})) {
                    while (phones.moveToNext()) {
                        if (PhoneNumberUtils.compare(phones.getString(1), path.get(1))) {
                            ids.append(',').append(phones.getLong(0));
                        }
                    }
                }
                where = "_id IN (" + ids + ")";
                break;
            case "groups_summary":
                table = "v_groups_summary";
                break;
            default:
                table = path.get(0);
        }
        if (where != null) {
            selection = TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
        }
        if (sortOrder != null) {
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "");
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insert(table, null, values);
        if (table.equals("raw_contacts")) {
            ContentValues contact = new ContentValues();
            contact.put("lookup", "0r" + id);
            long contactId = db.insert("contacts", null, contact);
            db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[]{contactId, id});
        } else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            String name = values.getAsString(StructuredName.DISPLAY_NAME);
            Object rawId = values.get(ContactsContract.Data.RAW_CONTACT_ID);
            db.execSQL("UPDATE raw_contacts SET display_name=? WHERE _id=?", new Object[]{name, rawId});
            db.execSQL("UPDATE contacts SET display_name=? WHERE _id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                    new Object[]{name, rawId});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts") && path.size() > 2) {
            String contact = "(SELECT _id FROM contacts WHERE lookup=" + sqlEscapeString(path.get(2)) + ")";
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=" + contact + ")");
            db.execSQL("DELETE FROM raw_contacts WHERE contact_id=" + contact);
            return db.delete("contacts", "lookup=?", new String[]{path.get(2)});
        }
        if (path.get(0).equals("data")) {
            String inView = "_id IN (SELECT _id FROM v_data" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
            return db.delete("data", inView, args);
        }
        return db.delete(path.get(0), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
