/*
 * Reads and changes the Android contacts provider through one shared ContactsHandler that keeps
 * the Context it was first created with. Phone numbers are resolved to lookup keys, lookup keys to
 * contact ids, and contact ids to names, phone numbers and photos, each step being its own
 * ContentResolver query. Group work covers listing groups per account, creating and deleting
 * groups, and adding or removing group membership data rows. A CSV file can be imported into a
 * group line by line, with each line counted under a result code, and a group's contacts can be
 * exported to a timestamped CSV file with progress reported to a listener. The only state kept
 * between calls is a lazily built map of account authenticator types to their display labels.
 */
package app.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;

import listener.ImportListener;
import listeners.ProgressListener;
import logging.Logger;
import app.billing.model.AccountInfo;
import app.billing.model.AppConfig;
import app.billing.model.ContactGroupData;
import app.billing.model.FileNameUtil;
import app.util.CsvReader;
import app.util.FileUtils;
import app.util.ScheduleUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton wrapper over the contacts provider; nearly every method goes through the
 * ContentResolver of the stored Context, and most catch exceptions, log them and return null, -1,
 * false or an error code instead of throwing.
 */
public class ContactsHandler {

    /**
     * Created lazily by getInstance and never replaced, so it keeps the first Context passed in;
     * contexts given to later getInstance calls are ignored.
     */
    private static ContactsHandler INSTANCE;

    private static final String TAG = "ContactsHandler";

	/**
	 * Column name of the contact id, shared by the Data selections and by contactIdSelection,
	 * which is also used on the Phone content URI.
	 */
	private static final String CONTACT_ID = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID;

    /**
     * Single-placeholder selection; getPhoneNumberByContactId binds the contact id to it.
     */
    private static final String contactIdSelection = CONTACT_ID + "=?";

    /**
     * The "_id" column alone; the id it returns depends on the URI queried, giving a contact id
     * for a lookup URI or phone lookup URI and a data row id for the Data URI.
     */
    private static final String[] idProjection = {ContactsContract.CommonDataKinds.Phone._ID};
    /**
     * Same single "_id" column; getContactIdByDisplayName reads it at index 0.
     */
    private static final String[] idColumns = new String[] {ContactsContract.CommonDataKinds.Phone._ID};

	/**
	 * One column, so callers read the lookup key at index 0.
	 */
	private static final String[] lookupProjection = { ContactsContract.Contacts.LOOKUP_KEY }; 
	private static final String[] displayNameProjection = { ContactsContract.Contacts.DISPLAY_NAME };
    /**
     * Callers read positions 0, 1 and 2 in this order, and getContactNameByPhone also uses element
     * 0 as the column name in its selection, so reordering breaks both.
     */
    private static final String[] nameProjection = new String[] {    // name
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,  // first name
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME  // last name
    };

	/**
	 * getGroupList and getGroupIds read these columns by position: 0 id, 1 title, 2 member count,
	 * 3 account name, 4 account type.
	 */
	private static final String[] groupSummaryProjection = new String[] {
		ContactsContract.Groups._ID,
		ContactsContract.Groups.TITLE,
		ContactsContract.Groups.SUMMARY_COUNT,
		ContactsContract.Groups.ACCOUNT_NAME,
		ContactsContract.Groups.ACCOUNT_TYPE
	};

	/**
	 * Matches membership rows of one group; getGroupContactDetails binds the group id to the
	 * placeholder.
	 */
	private static final String groupRowIdSelection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";

    /**
     * Exact title match used by hasGroupWithName.
     */
    private static final String titleSelection = ContactsContract.Groups.TITLE + "=?";

	/**
	 * Deliberately left open after "IN (": deleteContactsFromGroup appends the joined contact ids
	 * and the closing parenthesis, and binds the group id to the DATA1 placeholder.
	 */
	private static final String groupMembershipInSelection = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
			+ "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND "
			+ ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=? AND "
			+ ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " IN (";

    /**
     * Same open-ended membership filter without a group condition, completed by
     * deleteContactsFromAllGroups.
     */
    private static final String contactInSelectionPrefix = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
            + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND "
            + ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " IN (";

	private static final String googleAccountSelection = ContactsHandler.CONTACT_ID + "=? AND "
			+ ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
			+ ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + "com.google"
			+ "'";

    /**
     * Leaves out groups flagged as deleted in both group listings.
     */
    private static final String notDeletedSelection = ContactsContract.Groups.DELETED + "=0";
    /**
     * Sorting by account name keeps each account's groups next to each other, which getGroupList
     * relies on to spot the first group of an account.
     */
    private static final String accountNameOrder = ContactsContract.Groups.ACCOUNT_NAME + " asc";
	
	private Context context;
	/**
	 * Stays null until loadAccountLabels fills it; keys are authenticator types, and a value is
	 * null when that authenticator's label could not be loaded.
	 */
	private Map<String, String> accountLabels = null;
	
	private ContactsHandler(Context context) {
		this.context = context;
	}
	
	/**
	 * Synchronized so that two threads calling first at the same time still end up sharing one
	 * instance.
	 */
	public static synchronized ContactsHandler getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ContactsHandler(context);
		}
		return INSTANCE;
	}

	/**
	 * Inserts one group membership data row linking the raw contact to the group, as a
	 * one-operation batch. A negative id gives false without a query, and any provider exception
	 * is logged and gives false. No check for an existing membership is made here; callers use
	 * isRawContactInGroup or isRawContactsInGroup first.
	 */
	private boolean addRawContactToGroup(ContentResolver contentResolver, long groupId, long rawContactId) {
		if (rawContactId < 0) {
			return false;
		} 
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		try {
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, groupId)
				.build());
			contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			return true;
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "addContactToGroup exception : " + e.getMessage(), e);
			return false;
		}
	}
	
	private String resolveAccountLabel(String defaultLabel, String type) {
		return (this.accountLabels.containsKey(type)) ? this.accountLabels.get(type) : defaultLabel;
	}
	
	/**
	 * Reads the given and family name of the first structured-name data row of the contact.
	 * Returns {"", ""} when no such row exists or the query fails; when a row exists, either
	 * element can be null if that column is empty.
	 */
	private String[] getFirstLastName(final long contactId) {

		final String[] projection = new String[] {
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		};

        final String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?"
			+ " AND " + ContactsContract.Data.MIMETYPE + " = ?";
		
		final String[] selectionArgs = new String[] { 
			String.valueOf(contactId),
			ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

		Cursor c = null;
		try {
			c = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
				return new String[] {c.getString(0), c.getString(1)};
            }
		} catch (Exception e) {
            if(Logger.enabled) Logger.error(TAG, "getFirstLastName contactId=" + contactId + " error : ", e);
		} finally {
            if (c != null) {
                c.close();
            }
		}
		return new String[] {"",""};
	}

	/**
	 * Deletes the Data rows matched by the selection; returns true even when zero rows match, and
	 * false only when the provider throws.
	 */
	private boolean deleteGroupMemberships(String selection, String[] selectionArgs) {
		if (Logger.enabled) Logger.debug(TAG, "deleteContactsFromGroups where=" + selection + " args=" + selectionArgs);
		try {
			ContentResolver resolver = this.context.getContentResolver();
			int rows = resolver.delete(ContactsContract.Data.CONTENT_URI, selection, selectionArgs);
			if (Logger.enabled) Logger.debug(TAG, "The number of rows deleted=" + rows);
			return true;
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "deleteContactFromGroup exception:" + e.getMessage(), e);
		}
		return false;
	}
		
	/**
	 * True as soon as any membership row of the group belongs to any of the given raw contacts, so
	 * a contact counts as already in the group when one of its raw contacts is. The group id and
	 * ids are written into the SQL as numbers rather than bound as arguments.
	 */
	private boolean isRawContactsInGroup(long groupId, long[] rawContactIds) {
		final String selection = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
				+ "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND "
				+ ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=" + groupId + " AND "
				+ ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " IN ("
				+ this.joinIds(rawContactIds) + ")";
		if (Logger.enabled) Logger.debug(TAG, "existInTheGroup selection=" +selection);
		Cursor c = null;
		try {
			c = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);
			if (c != null && c.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.error(TAG, "existInTheGroup exception=" + e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}		
		return false;
	}

	/**
	 * Applies the operations in one batch; failures are only logged, so callers cannot tell
	 * whether the batch went through.
	 */
	private void applyBatch(ArrayList<ContentProviderOperation> ops) {
		if (Logger.enabled) Logger.debug(TAG, "applayBatch ops size=" + ops.size());
		try {
			ContentProviderResult[] results = this.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (Logger.enabled) Logger.debug(TAG, "deleteContacts results count=" + results.length);
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "createContactInDB Exception=" + e.getMessage(),e);
		}		
	}

	// Result codes: 10 imported, 11 invalid line, 12 already in the group, 13 error
	private int createContactInDb(String accountName, String accountType, long groupId, String firstName, String lastName, String phoneNumber) {
		// Plain concatenation, so firstName "Ann" with an empty lastName gives the display name
		// "Ann " with a trailing space.
		final String displayName = firstName + " " + lastName;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Insert the raw contact for the given account
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
				.build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				// Link the row to the raw contact inserted by the first operation
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
				// Put the mimetype name into the row
				.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				// Put the full name into the row
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
				.build());
		// Add the phone number as the primary mobile number
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).withValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1)
				.withYieldAllowed(true)
				.build());
		try {
			ContentProviderResult[] results = this.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (Logger.enabled) Logger.debug(TAG, "createContactInDB done.");
			// The first operation inserted the raw contact, so the last path segment of its result
			// URI is the new raw contact id, which the membership insert below needs.
			String rawContactUri = results[0].uri.getLastPathSegment();
			int rawContactId = Integer.parseInt(rawContactUri);
			if (Logger.enabled) Logger.debug(TAG, "createContactInDB contactId=" + rawContactId);
			addRawContactToGroup(context.getContentResolver(), groupId, rawContactId);
			return 10;
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "createContactInDB Exception=" + e.getMessage(),e);
			return 13;
		}
	}

	/**
	 * Only the first raw id is added to the group; accountName is used for logging only. Returns
	 * 10 when at least one id is given, whatever addRawContactToGroup reports, and 13 for a null
	 * or empty array.
	 */
	private int addRawContactsToGroup(String accountName, long groupId, long[] rawIds) {
		if (Logger.enabled) Logger.debug(TAG, "addContactToGroup accountName=" + accountName + " groupId=" + groupId + " rawContactIds=" + rawIds);
		try {
			if (rawIds != null && rawIds.length >= 1) {
				this.addRawContactToGroup(context.getContentResolver(), groupId, rawIds[0]);
				return 10;
            }
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "addContactToGroup Exception=" + e.getMessage(), e);
		}
		return 13;
	}

	/**
	 * Decides between creating a contact and adding an existing one: the phone is looked up first,
	 * no match creates a new contact in the account, and a match is resolved to its com.google raw
	 * contacts and added to the group unless one of them is already a member, which gives 12.
	 */
	private int createOrAddToGroupContact(String accountName, String accountType, long groupId, String firstName, String lastName, String phoneNumber) {
			if (Logger.enabled) Logger.debug(TAG, "createOrAdToGroupContact firstName=" + firstName
					+ " lastName=" + lastName +" phoneNumber=" + phoneNumber);
		final String contactLookup = this.getLookupKeyByPhone(phoneNumber);
		if (Logger.enabled) Logger.debug(TAG, "createOrAdToGroupContact exist contactLookup=" + contactLookup);
		if (contactLookup == null) {
			return createContactInDb(accountName, accountType, groupId, firstName, lastName, phoneNumber);
		} else {
			// Despite the variable name this is the aggregate contact id returned for the lookup
			// key; the next call turns it into raw contact ids.
			final long rawContactId = this.getContactIdByLookup(contactLookup);
			if (Logger.enabled) Logger.debug(TAG, "addContactToGroup rawContactId=" + rawContactId);
			final long[] rawIds = this.getRawContactIds(context.getContentResolver(), rawContactId);
			if (!this.isRawContactsInGroup(groupId, rawIds)) {
				return addRawContactsToGroup(accountName, groupId, rawIds);
			} else {
				return 12;
			}
		}
	}
	
	/**
	 * Checks one raw contact against one group by matching DATA1 to the group id and the raw
	 * contact id, with both bound as arguments; unlike isRawContactsInGroup the selection has no
	 * MIME type condition.
	 */
	private boolean isRawContactInGroup(long groupId, long rawContactId) {
		final String[] selectionArgs = new String[] {
			String.valueOf(groupId),
			String.valueOf(rawContactId)
		};
		final String selection = ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=? AND " +
			ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=?";
		Cursor cursor = null;
		try {
			final ContentResolver resolver = this.context.getContentResolver();
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, idProjection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.error(TAG, "hasRawContactInTheGroup exception : " + e.getMessage(), e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return false;
	}
	
	/**
	 * Returns the ids of the contact's raw contacts whose account type is com.google, in cursor
	 * order. A negative contact id, a null cursor or an exception gives null; a contact with no
	 * such raw contact gives an empty array, since the array is sized by the cursor count.
	 */
	private long[] getRawContactIds(ContentResolver contentResolver, long contactId) {
		if (contactId < 0) {
			return null;
		}
		if(Logger.enabled) Logger.debug(TAG, "getRawContactId contactId=" + contactId);
		final String selection = ContactsContract.RawContacts.CONTACT_ID + "="
				+ contactId + " AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "='" 
				+ "com.google" + "'";
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
					ContactsContract.RawContacts._ID,
					ContactsContract.RawContacts.ACCOUNT_TYPE
				}, selection, null, null);
			if(cursor == null) {
				return null;
			} else {
				final int count = cursor.getCount();
				final long[] result = new long[count];
				int index = 0;
				if(Logger.enabled) Logger.debug(TAG, "found " + count + " raw contacts");
				while(cursor.moveToNext()) {
					final Long rawId = cursor.getLong(0);
					final String accountType = cursor.getString(1);
					if(Logger.enabled) Logger.debug(TAG, "getRawContactId rawId=" + rawId + " accountType=" + accountType);
					result[index++] = rawId;
				}
				return result;
			}
		} catch(Exception e) {
			if(Logger.enabled) Logger.error(TAG, "getRawContactId exception : " + e.getMessage(), e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return null;
	}
	
	/**
	 * Joins the ids with commas for an SQL IN list by appending a comma after each and cutting the
	 * last one, so {4, 9} becomes "4,9".
	 */
	private Object joinIds(long[] ids) {
		StringBuilder idsFiled = new StringBuilder();
		for (long nextId : ids) {
			idsFiled.append(nextId);
			idsFiled.append(",");
		}
		return idsFiled.substring(0, idsFiled.length() - 1);
	}

    /**
     * Synchronized and guarded by the null check, so the map is built once per instance; every
     * installed authenticator type gets an entry, with a null label when its resource cannot be
     * read.
     */
    private synchronized void loadAccountLabels() {
        if (this.accountLabels != null) return;
        accountLabels = new HashMap<String, String>();
        AccountManager accountManager = AccountManager.get(this.context);
        for( AuthenticatorDescription authDescription : accountManager.getAuthenticatorTypes()) {
            final String s = getAccountLabelStringFromContext(authDescription);
            accountLabels.put(authDescription.type, s);
        }
    }

	/**
	 * Expects the cursor built by getGroupContacts, with the lookup key at index 0 and the contact
	 * id at index 1. Each row costs further queries: lookup key to contact id to phone number, and
	 * contact id to first and last name. Returns {first, last, phone}, or null if anything throws.
	 */
	private String[] extractContactDetails(Cursor cursor) {
		try {
			final String lookup = cursor.getString(0);
			final String phoneNumber = getPhoneByLookup(lookup);
			final Long contactId = cursor.getLong(1);
			final String[] firstLastNames = this.getFirstLastName(contactId);
			if (Logger.enabled) Logger.debug(TAG, "extractContactDitailsData lookup=" + lookup
					+ " firstName=" + firstLastNames[0] + " lastName=" + firstLastNames[1] + " phoneNumber=" + phoneNumber);
			return new String[] { firstLastNames[0], firstLastNames[1], phoneNumber };
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "extractContactData exception=" + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Returns {lookup key, display name, has-phone flag, phone number}, or null when a column read
	 * throws. The flag column is read only for an index above 0, so a missing column (-1) leaves
	 * it null. When getPhoneNumber is set and the flag is null or "1", the phone is fetched and
	 * the flag becomes "true" for a non-empty number or null otherwise; a flag of "0" is returned
	 * as "0" with a null phone.
	 */
	private String[] extractContactData(Cursor cursor, int lookupInd, int displNameInd, int hasPhoneNumberInd, boolean getPhoneNumber) {
		String phoneNumber = null;
		String hasPhoneNumberString = null;
		try {
			final String lookup = cursor.getString(lookupInd);
			final String displName = cursor.getString(displNameInd);
			if (hasPhoneNumberInd > 0) {
				hasPhoneNumberString = cursor.getString(hasPhoneNumberInd);
			}
			if (getPhoneNumber) {
				if (hasPhoneNumberString == null || hasPhoneNumberString.equals("1")) {
					phoneNumber = this.getPhoneByLookup(lookup);
					hasPhoneNumberString = TextUtils.isEmpty(phoneNumber) ? null : "true";
				}
			}
			if (Logger.enabled) Logger.debug(TAG, "extractContactData lookup=" + lookup + " displName=" + displName + " hasPhoneNumber=" + hasPhoneNumberString); 
			return new String[] { lookup, displName, hasPhoneNumberString, phoneNumber };
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.debug(TAG, "extractContactData lookupInd=" + lookupInd
						+ " displNameInd=" + displNameInd
						+ " hasPhoneNumberInd=" + hasPhoneNumberInd
						+ " Exception : " + e.getMessage());
			}
			return null;
		}
	}

    /**
     * Static variant usable without the singleton: asks the phone lookup filter for the number and
     * returns the display name of the first match, or null when nothing matches or the query
     * fails.
     */
    public static String getDisplayNameByPhoneNumber(Context ctx, String phoneNumber) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = ctx.getContentResolver();
            Uri uri = buildPhoneLookupUri(phoneNumber);
            if (uri != null) {
                cursor = contentResolver.query(uri, displayNameProjection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final String displName = cursor.getString(0);
                    Logger.debug(TAG, "getContactDisplayNameByPhoneNumber greturn displayName=" + displName + " by phone=" + phoneNumber);
                    return displName;
                }
            } else {
                if (Logger.enabled) Logger.debug(TAG, "getContactDisplayNameByPhoneNumber phone number uri is NULL.");
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getContactDisplayNameByPhoneNumber phone " + phoneNumber + " Exception : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

	/**
	 * Lists {first, last, phone} for each visible membership row of the group, sorted by
	 * upper-cased display name with localized collation. A negative group id, a null cursor or an
	 * exception gives null. Progress is reported after every row as a percentage, for example 4
	 * rows give 25, 50, 75 and 100.
	 */
	public ArrayList<String[]> getGroupContacts(long groupId, ProgressListener progressListener) {
		if (groupId < 0) {
			return null;
		}
        final String[] projection = new String[] {
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.CONTACT_ID,
        };
		final String sortOrder = "Upper("+ContactsContract.Data.DISPLAY_NAME+") COLLATE LOCALIZED ASC" ;
		// The group id is written into the SQL as a number; IN_VISIBLE_GROUP=1 leaves out contacts
		// not shown in any visible group.
		final String selection = ContactsContract.Data.DATA1 + "=" + groupId + " AND "
				+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"
				+ " AND " + ContactsContract.Data.IN_VISIBLE_GROUP + "=1";
		Cursor cursor = null;
		try {
            cursor = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, sortOrder);
			if (cursor == null) {
				if (Logger.enabled) Logger.debug(TAG, "getContactsDitailsOfCroup Empty cursor");
				return null;
			}
			ArrayList<String[]> result = new ArrayList<String[]>();
			int progress = 0;
			final int size = cursor.getCount();
			if (Logger.enabled) Logger.debug(TAG, "getContactsDitailsOfCroup size=" + size);
			while (cursor.moveToNext()) {
				final String[] extractDetailsData = extractContactDetails(cursor);
				result.add(extractDetailsData);
				progress++;
				progressListener.onProgress(progress * 100 / size);
			}
			return result;
		} catch(Exception e) {
			if(Logger.enabled) Logger.error(TAG, "getContactsOfCroup error : ", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return null;
	}

    /**
     * Builds the group list for display, grouped by account thanks to the account-name sort.
     * Groups with no members are skipped unless addEmptyGroups is set. The first group of each
     * account is marked pending and carries the account label, so a list can show one header per
     * account. Returns null when the cursor is empty or an exception occurs, and an empty list
     * when every row was filtered out.
     */
    public ArrayList<ContactGroupData> getGroupList(boolean addEmptyGroups) {
        if (Logger.enabled) Logger.debug(TAG, "getContactsGroupList");
        this.loadAccountLabels();
        ArrayList<ContactGroupData> groups = null;
        Cursor cursor = null;
        try {
            Uri groupSummaryUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
            cursor = this.context.getContentResolver().query(groupSummaryUri, groupSummaryProjection, notDeletedSelection, null, accountNameOrder);
            if (cursor != null && cursor.moveToFirst()) {
                groups = new ArrayList<ContactGroupData>();
                String currentAccountName = null;
                do {
                    final int contactCount = cursor.getInt(2);
                    if (Logger.enabled) Logger.debug(TAG, "count=" + contactCount);
                    if (addEmptyGroups || contactCount > 0) {
                        ContactGroupData data = new ContactGroupData();
                        // Column 0 is the group row id; it is read with getInt and stored through
                        // setTimestamp.
                        data.setTimestamp(cursor.getInt(0));
                        data.setGroupName(cursor.getString(1));
                        data.setContactCount(contactCount);
                        data.setAccountName(cursor.getString(3));
                        data.setAccountType(cursor.getString(4));
                        // the first group of each account carries the account label
                        if (groups.isEmpty() || !TextUtils.equals(data.getAccountName(), currentAccountName)) {
                            data.setPending(true);
                            // Uses the account name as the fallback label when the account type
                            // has no entry in the loaded map.
                            data.setAccountLabel(resolveAccountLabel(data.getAccountName(), data.getAccountType()));
                            currentAccountName = data.getAccountName();
                        }
                        if (Logger.enabled) Logger.debug(TAG, "nextGroup=" + data.describe());
                        groups.add(data);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            if(Logger.enabled) Logger.error(TAG, "getContactsGroupList error : ", e);
            groups = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Same query and empty-group filter as getGroupList, but collects only the group ids, read
     * with getInt and widened to long. Returns null for an empty cursor or on an exception.
     */
    public ArrayList<Long> getGroupIds(boolean addEmptyGroups) {
        if (Logger.enabled) Logger.debug(TAG, "getContactsGroupList showEmpty=" + addEmptyGroups);
        this.loadAccountLabels();
        ArrayList<Long> groups = null;
        Cursor cursor = null;
        try {
            Uri groupSummaryUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
            cursor = this.context.getContentResolver().query(groupSummaryUri, groupSummaryProjection, notDeletedSelection, null, accountNameOrder);
            if (cursor != null && cursor.moveToFirst()) {
                groups = new ArrayList<Long>();
                do {
                    final int contactCount = cursor.getInt(2);
                    if (Logger.enabled) Logger.debug(TAG, "count=" + contactCount);
                    if (addEmptyGroups || contactCount > 0) {
                        long id = cursor.getInt(0);
                        if (Logger.enabled) Logger.debug(TAG, "next Group id=" + id);
                        groups.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            if(Logger.enabled) Logger.error(TAG, "getContactsGroupList error : ", e);
            groups = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Collects the contact id of each visible membership row of the group. Returns an empty list
     * when nothing matches, and null for a null cursor or an exception.
     */
    public ArrayList<Long> getGroupContactIds(long groupId) {
        final String selection = ContactsContract.Data.DATA1 + "=" + groupId + " AND "
            + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"
            + " AND " + ContactsContract.Data.IN_VISIBLE_GROUP + "=1";
        ArrayList<Long> contactIds = null;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {CONTACT_ID}, selection, null, null, null);
            if (cursor == null) {
                return null;
            }
            contactIds = new ArrayList<Long>();
            while (cursor.moveToNext()) {
                final Long contactId = cursor.getLong(0);
                contactIds.add(contactId);
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "getContactsIds exception : " + e.getMessage(), e);
            contactIds = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactIds;
    }

	/**
	 * Lists {lookup key, display name, has-phone flag, phone} for every Data row whose group row
	 * id equals the given id, querying all columns. A negative id, a null cursor or an exception
	 * gives null, and an element is null when extractContactData failed on that row.
	 */
	public ArrayList<String[]> getGroupContactDetails(long croupId, ProgressListener progressListener) {
		if (croupId < 0) {
			return null;
		}
		final String selection = groupRowIdSelection;
		final String[] selectionArgs = new String[] { String.valueOf(croupId) };
		Cursor cursor = null;
		try {
		    final ContentResolver contentResolver = this.context.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
			if(cursor == null) {
				if(Logger.enabled) Logger.debug(TAG, "getContactsOfCroup Empty cursor");
				return null;
			}
			ArrayList<String[]> result = new ArrayList<String[]>();
			int progress = 0;
			final int size = cursor.getCount();
			// getColumnIndex returns -1 for a missing column; a -1 for the has-phone column makes
			// extractContactData skip that flag and look the phone up directly.
			final int lookupInd = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY); 
			final int displNameInd = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			final int hasPhoneNumberInd = cursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER);
			if (Logger.enabled) {
				Logger.debug(TAG, "getContactsOfCroup"
						+ " lookupInd=" + lookupInd 
						+ " displNameInd=" + displNameInd
						+ " hasPhoneInd=" + hasPhoneNumberInd);
			}
			while (cursor.moveToNext()) {
				final String[] extractData = extractContactData(cursor, lookupInd, displNameInd, hasPhoneNumberInd, true);
				result.add(extractData);
				// Progress is optional here; with a null listener the rows are still collected.
				if (progressListener != null) {
					progress++;
					progressListener.onProgress(progress * 100 / size);
				}
			}
			return result;
		} catch(Exception e) {
			if(Logger.enabled) Logger.error(TAG, "getContactsOfCroup error : ", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return null;
	}
	
	/**
	 * Reads an authenticator's label from that package's own resources through a package context
	 * built from its name; any failure, such as a missing package or resource, gives null.
	 */
	private String getAccountLabelStringFromContext(AuthenticatorDescription authDesc) {
        try {
            final String label = this.context.createPackageContext(authDesc.packageName, 0).getResources()
                    .getString(authDesc.labelId);
            if (Logger.enabled) Logger.debug(TAG, "getAccountLabelStringFromContext s=" + label);
            return label;
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "get Exception: " + e.getMessage(), e);
            if (Logger.enabled) Logger.debug(TAG, "Not found LabelStringFromContext for type=" + authDesc.type);
            return null;
        }
    }
	
	/**
	 * Resolves the phone to a lookup key and then to a contact id, and returns {given name, family
	 * name} from the contact's first structured-name row. A contact id of 0 or below, no row, or
	 * an exception gives null. The query uses the Context passed in, not the stored one.
	 */
	public String[] getContactNameByPhone(Context context, String phoneNumber) {
        if (Logger.enabled) Logger.debug(TAG, "getContactDataByPhoneNumber phone=" + phoneNumber);
		final String lookup = this.getLookupByPhoneNumber(phoneNumber);
		final long contactId = this.getContactIdByLookup(lookup);
		if (contactId <= 0) {
			return null;
		}
		// The MIME type literal and the numeric contact id are written straight into the SQL.
		String selection = nameProjection[0] + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
                + " AND " + CONTACT_ID + " = " + contactId;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, nameProjection, selection, null, null);
			if (cursor != null && cursor.moveToNext()) {
				final String mimeType = cursor.getString(0);
				final String firstName = cursor.getString(1);
				final String lastName = cursor.getString(2);
				if (Logger.enabled) Logger.debug(TAG, "getContactDataByMimeType mimeType=" + mimeType + " firstName=" + firstName + " lastName=" + lastName);
				return new String[] {firstName, lastName};
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "getContactDataByMimeType Exception: " + e.getMessage(), e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
		}
		return null;
	}

    /**
     * Returns the display name of the contact behind the lookup key, or null for an empty key, no
     * match or an exception.
     */
    public String getDisplayNameByLookup(String lookup) {
        if (TextUtils.isEmpty(lookup)) {
            return null;
        }
        final Uri uri = buildLookupUri(lookup);
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, displayNameProjection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "getContactInfo error : ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes every group whose id is in the list with one provider delete call; the id list is
     * joined by DbHandler.joinIds and failures are only logged.
     */
    public void deleteGroup(ArrayList<Long> groupIds) {
        final ContentResolver contentResolver = this.context.getContentResolver();
        final String selection = ContactsContract.Groups._ID + " IN (" + DbHandler.joinIds(groupIds) + ")";
        try {
            int deletedGroups = contentResolver.delete(ContactsContract.Groups.CONTENT_URI, selection, null);
            if (Logger.enabled) Logger.debug(TAG, "deleteGroup count=" + deletedGroups);
        } catch (Exception e) {
            Logger.error(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
        }
    }
	
	/**
	 * Keeps digits and '+' only, so "+1 (555) 010-0199" becomes "+15550100199"; a '+' inside the
	 * number is kept too, and null gives "".
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			final String validNumber = phoneNumber.replaceAll("[^0-9+]*", "");
			if (Logger.enabled) Logger.verbose(TAG, "normilizePhoneNumber phoneNumber=" + validNumber);
			return validNumber;
		} else {
			return "";
		}
	}

	/**
	 * Resolves a lookup key to its contact id through the lookup URI; -1 means an empty key, no
	 * match or an exception.
	 */
	public long getContactIdByLookup(String lookup) {
		if (TextUtils.isEmpty(lookup)) {
			return -1;
		}
		ContentResolver contentResolver = this.context.getContentResolver();
		Cursor cursor = null;
		long contactId = -1;
		try {
			final Uri uri = buildLookupUri(lookup);
			if (null == uri) {
				return contactId;
			}
			cursor = contentResolver.query(uri, idProjection, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.debug(TAG, "getContactIdByLookup Exception : " + e.getMessage());
		} finally {
            if (cursor != null) {
                cursor.close();
            }
		}
		return contactId;
	}
	
	/**
	 * Same phone lookup as getLookupKeyByPhone but reads only the lookup key; returns the first
	 * match or null for an empty number, no match or an exception.
	 */
	public String getLookupByPhoneNumber(String phoneNumber) {
		if(TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(phoneNumber));
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(uri, lookupProjection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final String lookup = cursor.getString(0);
				if(Logger.enabled) Logger.debug(TAG, "getLookupByPhoneNumber find lookup " + lookup);
				return lookup;
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.error(TAG, "getLookupByPhoneNumber error : ", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
		}
		return null;
	}
	
	/**
	 * Chains lookup key to contact id to best phone number. An empty key or an unknown contact
	 * gives null, while a contact with no numbers gives "" because the final number passes through
	 * normalizePhoneNumber.
	 */
	public String getPhoneByLookup(String lookupKey) {
        Logger.debug(TAG, "getContactPhoneNumberByLookup " + lookupKey);
		if(TextUtils.isEmpty(lookupKey)) {
			return null;
		}
		final long contactId = this.getContactIdByLookup(lookupKey);
        if (contactId < 0) {
            return null;
        }
		return getPhoneNumberByContactId(this.context, contactId);
	}

    /**
     * Picks a number for the contact: the first phone row becomes the default, and any later
     * mobile row replaces it, so the last mobile row wins. For rows home 111, mobile 222, mobile
     * 333 the result is 333. The chosen number is normalized, so no rows or a failed query give
     * "", while a null cursor gives null.
     */
    private static String getPhoneNumberByContactId(Context ctx, long contactId) {
        String phoneNumber = null;
        String defaultPhoneNumber = null;
        String[] argParam = new String[] { String.valueOf(contactId) };
        Logger.debug(TAG, "getPhoneNumberByContactId contactId=" + contactId);
        Cursor cPhoneCursor = null;
        try {
            ContentResolver contentResolver = ctx.getContentResolver();
            cPhoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    contactIdSelection, argParam, null);
            if(cPhoneCursor == null) {
                return null;
            }
            // takes the first number, a later mobile number replaces it
            while(cPhoneCursor.moveToNext()) {
                // Column indexes are looked up again on every row; reading them before the loop
                // gives the same values.
                final int phoneNumberCol = cPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                final int phoneTypeCol = cPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                phoneNumber = cPhoneCursor.getString(phoneNumberCol);
                final int phoneType = cPhoneCursor.getInt(phoneTypeCol);
                if(Logger.enabled) Logger.debug(TAG, "next phone : " + phoneNumber + " type " + phoneType);
                if (defaultPhoneNumber == null || phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    defaultPhoneNumber = phoneNumber;
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "getContactPhoneNumberByLookup Exception : " + e.getMessage(), e);
        } finally {
            if (cPhoneCursor != null) {
                cPhoneCursor.close();
            }
        }
        return normalizePhoneNumber(defaultPhoneNumber);
    }

    /**
     * True when any group has exactly this title; no DELETED filter is applied here, unlike the
     * group listings. An empty name or an exception gives false.
     */
    public boolean hasGroupWithName(String groupName) {
		Logger.debug(TAG, "hasGroupWithName groupName=" + groupName);
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        Cursor cursor = null;
        try {
            final Uri URI = ContactsContract.Groups.CONTENT_URI;
            final String[] selectionArgs = new String[] {groupName};
            cursor = this.context.getContentResolver().query(
                    URI, new String[] { ContactsContract.Groups.TITLE }, titleSelection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * A line needs at least three fields: first name, last name and phone. A shorter line throws,
     * and the whole import ends through onImportError(1), the error callback.
     */
    private int importNextLine(String accountName, String accountType, long groupId, String[] nextLine) {
        // Only the first three fields are read; extra fields are ignored.
        final String firstName = nextLine[0];
        final String lastName = nextLine[1];
        final String phoneNumber = nextLine[2];
        if (Logger.enabled) Logger.debug(TAG, "importNextLine firstName=" + firstName + " lastName=" + lastName + " phoneNumber=" + phoneNumber);
        // A line needs a phone and at least one of the two names, so {"", "Smith", "555"} is
        // imported but {"", "", "555"} is counted as invalid with 11.
        if (TextUtils.isEmpty(phoneNumber) || (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
            return 11;
        }
        return this.createOrAddToGroupContact(accountName, accountType, groupId, firstName, lastName, phoneNumber);
    }

    /**
     * Always returns false. The outcome goes only to the listener, which is called exactly once:
     * onImportResult after the last line, or onImportError(1) on any exception.
     */
    public boolean importContactsFromFile(String accountName, String accountType, long groupId, String fileUriString, ImportListener progressListener) {
		InputStream inputStream = null;
		InputStreamReader isr = null;
		CsvReader csvReader = null;
		try {
			// The reader chain is opened from the URI string; a failure here lands in the catch
			// and reports onImportError(1).
			inputStream = ScheduleUtils.openInputStream(this.context, fileUriString);
			isr = new InputStreamReader(inputStream);
			csvReader = new CsvReader(isr);
			String[] nextLine;
            ArrayList<Integer> invalid = new ArrayList<Integer>();
            ArrayList<Integer> duplicate = new ArrayList<Integer>();
            ArrayList<Integer> errors = new ArrayList<Integer>();
            int importedCount = 0;
            // Counts records as returned by readNext starting at 1, and these numbers are what the
            // invalid, duplicate and error lists report.
            int lineNumber = 0;
			while(true) {
                lineNumber++;
                nextLine = csvReader.readNext();
				if (null == nextLine) {
                    break;
                }
                final int importResult = importNextLine(accountName, accountType, groupId, nextLine);
                // Each result code goes into its own bucket; the codes come from importNextLine
                // and createContactInDb.
                switch(importResult) {
                    case 10: {
                        importedCount++;
                        break;
                    }
                    case 11: {
                        invalid.add(lineNumber);
                        break;
                    }
                    case 12: {
                        duplicate.add(lineNumber);
                        break;
                    }
                    case 13: {
                        errors.add(lineNumber);
                        break;
                    }
                }
			}
            progressListener.onImportResult(importedCount, invalid, duplicate, errors);
		} catch (Exception e) {
			if(Logger.enabled) Logger.error(TAG, "importContactsFromFileToGroup exception:" + e.getMessage(), e);
			progressListener.onImportError(1);
		} finally {
			// Closed from the outermost wrapper inward, each close on its own so a failure in one
			// does not skip the others.
			if(csvReader != null) {
				try { csvReader.close(); } catch (IOException ignore) { }
			}
			if(isr != null) {
				try { isr.close(); } catch (IOException ignore) { }
			}
			if(inputStream != null) {
				try { inputStream.close(); } catch (IOException ignore) { }
			}
		}
		return false;
	}
	
	/**
	 * The argument is used as a phone number: it counts as existing when the phone lookup finds a
	 * contact for it as given or after reformatting it in NATIONAL format through the
	 * application's formatPhoneNumber. An empty argument gives false.
	 */
	public boolean isContactExists(String lookup) {
        return !TextUtils.isEmpty(lookup)
		    && (!TextUtils.isEmpty(this.getLookupKeyByPhone(lookup))
                || !TextUtils.isEmpty(this.getLookupKeyByPhone(CallsAutoresponderApplication.formatPhoneNumber(lookup, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))));
	}
	
	/**
	 * Queries the Data table for rows whose display name equals the given one and returns, as a
	 * string, the _id column of the first matching row; no match or an exception gives null.
	 */
	public static String getContactIdByDisplayName(Context context, String displayName) {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, idColumns, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{displayName}, null);
			if (cursor != null && cursor.moveToNext()) {
                String phoneNumber = cursor.getString(0);
                Logger.info(TAG, "getPhoneNumberByDisplayName " + displayName + ":" + phoneNumber );
				return phoneNumber;
			} 
		} catch (Exception e) {
            Logger.error(TAG, "getPhoneNumberByDisplayName exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
			}
		}
		return null;
	}

    /**
     * Finds the first contact whose display name matches exactly and returns its best number
     * through getPhoneNumberByContactId; an empty name, no match or an exception gives null.
     */
    public static String getPhoneByDisplayName(Context context, String displayName) {
        if (TextUtils.isEmpty(displayName)) return null;
        Logger.debug(TAG, "getContactPhoneByDisplName displayName=" + displayName);
        // The characters U+2068 and U+2069 become spaces and the ends are trimmed before matching,
        // so a name wrapped in them still matches a stored name.
        displayName = displayName.replace('\u2068', ' ').replace('\u2069', ' ');
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                    "DISPLAY_NAME = ?", new String[] { displayName.trim() }, null);
            // A null cursor throws here and lands in the catch, giving null.
            if (cursor.moveToFirst()) {
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                return getPhoneNumberByContactId(context, contactId);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getContactPhoneByDisplName exception=" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

	/**
	 * True when the phone lookup for the number finds a row whose _id equals contactId, that is,
	 * when that number belongs to that contact; the parameter named lookup is treated as a phone
	 * number. A contactId of 0 or below or a failed lookup gives false.
	 */
	public boolean hasNumberForContact(long contactId, String lookup) {
		if (Logger.enabled) Logger.debug(TAG, "isContactHasNumber contactId=" + contactId + " phone=" + lookup);
		if (contactId <= 0) {
			return false;
		}
		final ContentResolver contentResolver = this.context.getContentResolver();
		Cursor cursor = null;
		try {
			final Uri uri = buildPhoneLookupUri(lookup);
			if(Logger.enabled) Logger.debug(TAG, "isContactHasNumber uri=" + uri);
			if(null == uri) {
				if(Logger.enabled) Logger.debug(TAG, "isContactHasNumber phone number uri is NULL.");
				return false;
			}
			cursor = contentResolver.query(uri, idProjection, null, null, null);
			if (Logger.enabled) Logger.debug(TAG, "isContactHasNumber cursor=" + cursor);
			while (cursor != null && cursor.moveToNext()) {
				int next_id = cursor.getInt(0);
				if (Logger.enabled) Logger.debug(TAG, "isContactHasNumber next_id : " + next_id);
				if (next_id == contactId) {
					return true;
				}
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.debug(TAG, "isContactHasNumber for phone " + lookup + " Exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Keeps the literal text "null" out of the exported CSV.
	 */
	private String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Writes one "first,last,phone" line per group member to a new CSV file named from the prefix
	 * and a timestamp, replacing any file with that name. Reading members covers progress 0 to 50
	 * and writing covers 50 to 100. Success reports onFinish(1, path) and returns true; any
	 * exception, including a null contact list, reports onFinish(2, null) and returns false.
	 */
	public boolean exportGroupContacts(final long groupId, String filePrefix, final AddContactGroupIntentService.ExportProgressListener listener) {
		String fileName = filePrefix + FileNameUtil.getTimestampString() + ".csv";
		FileOutputStream outputStream = null;
		try {
			File imagePath = FileUtils.getAppStorageDir("export", -1);
			if (Logger.enabled) Logger.debug(TAG, "output directory path=" + imagePath);
			// The fallback directory is used only when the app storage directory cannot be
			// provided.
			if (imagePath == null) {
				imagePath = new File("/mnt/sdcard");
			}
			File file = new File(imagePath, File.separator + fileName);
			if (file.exists()) {
				file.delete();
			}
            file.createNewFile();
            outputStream = new FileOutputStream(file);
			// reading the contacts covers the first half of the progress
			ArrayList<String[]> contacts = this.getGroupContacts(groupId, new ProgressListener() {
                @Override
                public void onFinish(int result, String lastError) {
                }
                @Override
                public void onProgress(int pcnt) {
                    // Only even percentages are passed on, halved, so a read progress of 25 is
                    // dropped and 50 is reported as 25.
                    if (pcnt % 2 == 0) {
                        listener.onProgress(pcnt / 2);
                    }
                }
            });
            // With an empty group the loop below does not run, so no division by this size takes
            // place.
            int contactsSize = contacts.size();
			StringBuilder stringBuilder = new StringBuilder();
			int writeProgress = 0;
            for (String[] nextContact : contacts) {
                stringBuilder.append(orEmpty(nextContact[0]));
                stringBuilder.append(",");
                stringBuilder.append(orEmpty(nextContact[1]));
                stringBuilder.append(",");
                stringBuilder.append(orEmpty(nextContact[2]));
                stringBuilder.append(AppConfig.NEWLINE);
                outputStream.write(stringBuilder.toString().getBytes());
                writeProgress++;
                // Maps the write step onto 50 to 100; with 4 contacts the reports are 62, 75, 87
                // and 100.
                listener.onProgress(50 + writeProgress * 50 / contactsSize);
                stringBuilder.delete(0, stringBuilder.length());
            }
            listener.onFinish(1, file.getPath().toString());
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "exportGroupContacts() failed. Exception:" + e.getMessage(), e);
		} finally {
			if (outputStream != null) {
				try { outputStream.close(); } catch (Exception ignore) { }
			}
		}
		listener.onFinish(2, null);
		return false;
	}

    /**
     * Lists every account known to AccountManager as type and name; the label map is loaded on the
     * way so later group listings can use it.
     */
    public ArrayList<AccountInfo> getAccounts() {
        loadAccountLabels();
        ArrayList<AccountInfo> results = new ArrayList<AccountInfo>();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for(Account account : accounts) {
            results.add(new AccountInfo(account.type, account.name));
        }
        return results;
    }

    /**
     * Inserts a visible group whose title and notes are both set to groupLookup, in the given
     * account. True only when the provider returned a row URI. No check for an existing title is
     * made; hasGroupWithName offers that check.
     */
    public boolean addNewContactGroup(String groupLookup, String accountType, String accountName) {
        Logger.debug(TAG, "addNewContactGroup groupName=" + groupLookup);
        boolean result = false;
        if(TextUtils.isEmpty(groupLookup)) {
            return false;
        }
        final ContentResolver resolver = this.context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, groupLookup);
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        values.put(ContactsContract.Groups.NOTES, groupLookup);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        final Uri uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
        Logger.debug(TAG, "addNewContactGroup create group uri=" + (uri == null ? "null" : uri.toString()));
        if (null != uri) {
            result = true;
        }
        return result;
    }

    public boolean createContactInGroup(final String firstName, final String lastName,
            final String mPhone, final long groupId, String accountName, String accountType) {
		if(Logger.enabled) Logger.debug(TAG, "createContactInGroup fName=" + firstName + " lName="
				+ lastName + " mPhone=" + mPhone + " groupId=" + groupId + " accountName=" + accountName + " accountType=" + accountType);
		// Succeeds only on code 10, so a failed batch yields false.
		return this.createContactInDb(accountName, accountType, groupId, firstName, lastName, mPhone) == 10;
	}

    /**
     * Resolves the argument to a current lookup key, then scans the contact's photo data rows and
     * returns the first non-null photo blob as a stream, or null when there is no row or no blob.
     * Query exceptions are not caught here and reach the caller.
     */
    public InputStream getPhotoStream(String lookupKey) {
        ContentResolver contentResolver = this.context.getContentResolver();
        lookupKey = this.resolveLookupKey(lookupKey);
        String[] argParam = new String[] { String.valueOf(lookupKey) };
        final String selection = ContactsContract.Data.LOOKUP_KEY + " = ?"
                + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selection, argParam, null);
            if (cursor == null || !cursor.moveToFirst()){
                return null;
            }
            byte[] photoBytes = null;
            do {
                final int photoInd = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                photoBytes = cursor.getBlob(photoInd);
            } while (cursor.moveToNext() && photoBytes == null);
            return photoBytes == null ? null : new ByteArrayInputStream(photoBytes);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the argument as a lookup key in a lookup URI and returns the matched contact's current
     * lookup key; when nothing is found the argument is returned unchanged, so callers always get
     * a usable value.
     */
    public String resolveLookupKey(String displayNameOrLookupKeyOrPhone) {
        Cursor cursor = null;
        try {
            cursor = getContactCursor(displayNameOrLookupKeyOrPhone);
            if (cursor == null || !cursor.moveToFirst()) {
                return displayNameOrLookupKeyOrPhone;
            }
            return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Despite the parameter name, the value is appended to the contact lookup URI, not the phone
     * lookup URI. The caller owns the returned cursor and must close it; an empty value or a query
     * exception gives null.
     */
    public Cursor getContactCursor(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        Cursor cursor = null;
        Uri uri = buildLookupUri(phoneNumber);
        try {
            cursor = this.context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "getContactInfo error : ", e);
        }
        return cursor;
    }

    /**
     * Finds the first contact matching the phone through the phone lookup filter and returns its
     * lookup key, or null for an empty number, no match or an exception.
     */
    public String getLookupKeyByPhone(String phoneNumber) {
		if(Logger.enabled) Logger.debug(TAG, "getContactLookup phone=" + phoneNumber);
		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		final ContentResolver contentResolver = this.context.getContentResolver();
		final String[] requiredColumns = new String[]{
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.LOOKUP_KEY
			};
		Cursor cursor = null;
		try {
			Uri uri = buildPhoneLookupUri(phoneNumber);
			if(null == uri) {
				return null;
			}
			cursor = contentResolver.query(uri, requiredColumns, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String displName = cursor.getString(0);
				final String lookup = cursor.getString(1);
				long contactId = getContactIdByLookup(lookup);
				if(Logger.enabled) Logger.debug(TAG, "isContactExist phone=" + phoneNumber + " displayName=" + displName + " lookupKey=" + lookup + " contactId=" + contactId);
				return lookup;
			}
		} catch (Exception e) {
			if(Logger.enabled) Logger.error(TAG, "isContactExist for phone " + phoneNumber + " Exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if(Logger.enabled) Logger.debug(TAG, "hasRawContactInAccount FALSE");
		return null;
	}

    /**
     * Phone to lookup key to photo; null when the number is empty or either step finds nothing.
     */
    public Bitmap getPhotoByPhoneNumber(String mNumber) {
        if (TextUtils.isEmpty(mNumber)) {
            return null;
        }
        String lookup = getLookupKeyByPhone(mNumber);
        return getPhotoBitmap(lookup);
    }

    /**
     * Decodes the contact's photo blob into a Bitmap; null for an empty key or a contact without a
     * photo.
     */
    public Bitmap getPhotoBitmap(final String lookup) {
        if (TextUtils.isEmpty(lookup)) {
            return null;
        }
        InputStream inputStream = this.getPhotoStream(lookup);
        if (inputStream == null) {
            return null;
        }
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * The lookup key is appended unencoded, so it is used as the path segment exactly as given.
     */
    private static Uri buildLookupUri(final String lookup) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
    }
    /**
     * The phone number is URI-encoded, so characters such as '+' or '#' reach the filter intact.
     */
    private static Uri buildPhoneLookupUri(final String phoneNumber) {
        return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    }

    /**
     * Deletes whole contacts by resolving each id to its lookup key and issuing a delete on the
     * lookup URI, in batches. Returns false only for a null or empty list; otherwise true, as
     * batch failures are only logged by applyBatch.
     */
    public boolean deleteContacts(ArrayList<Long> selectedContactsIds) {
        if (Logger.enabled) Logger.debug(TAG, "deleteContacts");
        if (selectedContactsIds == null || selectedContactsIds.size() == 0) {
            if (Logger.enabled) Logger.debug(TAG, "deleteContacts empty list. return.");
            return false;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long contactId : selectedContactsIds) {
            String lookup = this.getLookupById(contactId);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            ops.add(builder.build());
            builder.withYieldAllowed(true);
            // apply the deletes in batches of 200
            if (ops.size() >= 200) {
                applyBatch(ops);
                ops.clear();
            }
        }
        applyBatch(ops);
        return true;
    }

    /**
     * Returns the lookup key of the contact with this id, or null when there is none; query
     * exceptions reach the caller.
     */
    private String getLookupById(Long contactId) {
		final String[] selectionArgs = new String[] { String.valueOf(contactId) };
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, lookupProjection, "_id = ?", selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

    /**
     * Adds each listed raw contact to the group unless it is already a member, and always returns
     * true; a non-numeric id throws NumberFormatException to the caller. Skipped members do not
     * advance progress, so with 4 ids of which one is already a member the reports are 25, 50 and
     * 75.
     */
    public boolean addContactsToGroup(final long groupId, String[] selectedContactsId, AddContactGroupIntentService.ExportProgressListener progressListener) {
        if (Logger.enabled) Logger.debug(TAG, "addContactsToGroup groupId=" + groupId + " contactsIds=" + selectedContactsId.toString());
        final ContentResolver contentResolver = this.context.getContentResolver();
        int totalExportedContacts = 0;
        final int totalContacts = selectedContactsId.length;
        for (String nextRawContactId : selectedContactsId) {
            final long rawContactId = Long.parseLong(nextRawContactId);
            if(Logger.enabled) Logger.debug(TAG, "nextRawContactId=" + rawContactId);

            if(this.isRawContactInGroup(groupId, rawContactId)) {
                if(Logger.enabled) Logger.debug(TAG, "contact exist in the group. continue.");
                continue;
            }

            // The added count grows even when the insert reports false; only the log shows the
            // outcome.
            boolean contactSaved = addRawContactToGroup(contentResolver, groupId, rawContactId);
            if (Logger.enabled) Logger.debug(TAG, "next contact added=" + contactSaved);
            totalExportedContacts++;
            progressListener.onProgress(totalExportedContacts * 100 / totalContacts);
        }

        return true;
    }

    /**
     * Removes every group membership row of the listed contacts across all groups; the contacts
     * themselves stay. A null list gives false.
     */
    public boolean deleteContactsFromAllGroups(ArrayList<Long> selectedContactIds) {
        if (selectedContactIds == null) {
            return false;
        }
        if(Logger.enabled) Logger.debug(TAG, "deleteContactsFromAllGroups ids=" + selectedContactIds.size());
        final String selection = contactInSelectionPrefix + DbHandler.joinIds(selectedContactIds) + ")";
        return this.deleteGroupMemberships(selection, null);
    }

    /**
     * Removes the listed contacts from one group only, binding the group id to the placeholder in
     * the shared selection; a negative id or a null list gives false.
     */
    public boolean deleteContactsFromGroup(long groupId, ArrayList<Long> selectedContactIds) {
        if (groupId < 0 || selectedContactIds == null) {
            return false;
        }
        if(Logger.enabled) Logger.debug(TAG, "deleteContactFromGroup groupId=" + groupId + " ids=" + selectedContactIds.size());
        final String selection = groupMembershipInSelection + DbHandler.joinIds(selectedContactIds) + ")";
        return this.deleteGroupMemberships(selection, new String[]{String.valueOf(groupId)});
    }

}
