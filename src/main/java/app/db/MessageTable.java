/*
 * Reads and writes rows of the "messages" table, each holding a type, a text and a status id under
 * an _id key. Instance methods use the database given to the constructor, and both instance insert
 * methods delegate to the static insertMessage, which takes a database directly. Errors are caught
 * and logged, and callers see them as -1, null, false or nothing.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Message;

import logging.Logger;

public class MessageTable {

	private static final String TAG = "MessagesTbl";

	private Context context;
	private SQLiteDatabase db;

	public static final String ID_WHERE ="_id" + "=?";
	public static final String TYPE_WHERE ="_type" + "=?";
	public static final String MESSAGE_WHERE ="_message" + "=?";

	/**
	 * getMessage reads these by position, so the order must match its indexes.
	 */
	private static final String COLUMNS[] = new String[]{"_type","_message","_statusId"};
	
	private static final String ID_COLUMNS[] = new String[]{"_id"};

	public MessageTable(Context context, SQLiteDatabase dbHandler) {
		this.context = context;
		this.db = dbHandler;
	}

	/**
	 * A null text is stored as an empty string. Returns the new row id, or -1 when db.insert fails
	 * or an exception is thrown.
	 */
	public static long insertMessage(SQLiteDatabase db, int msgType, String message, int statusId) {
		long msgId = -1;
		try {
			Logger.debug(TAG,"insertMessage type "+msgType+" message "+message);
			ContentValues msgValues = new ContentValues();
			msgValues.put("_type", msgType);
			msgValues.put("_message", message==null?"":message);
			msgValues.put("_statusId", statusId);
			msgId = db.insert("messages", null, msgValues);
			Logger.debug(TAG,"insert message by id "+msgId);
		} catch (Exception e) {
			Logger.debug(TAG,"insertMessage Exception "+e.getMessage());
		}
		return msgId;
	}

	public void deleteMessage(int msgId) {
		try {
			db.delete("messages", ID_WHERE, new String [] { String.valueOf(msgId)});
			if (Logger.enabled) Logger.debug(TAG,"delete message by id "+msgId);
		} catch (Exception e) {
			if (Logger.enabled) Logger.warn(TAG, "Delete Message exception : "+e.toString());
		}
	}

	/**
	 * The id comes from the argument, since _id is not selected; null when no row matches or on
	 * error.
	 */
	public Message getMessage(int msgId) {
		Cursor cursor = null;
		try {
			cursor = db.query("messages", COLUMNS, ID_WHERE, new String []{String.valueOf(msgId)}, null, null, null);
			if (cursor==null)
				return null;
			if (cursor.moveToNext()) {
				Message message = new Message();
				message.setId(msgId);
				message.setType(cursor.getInt(0));//_type
				message.setText(cursor.getString(1));//_message
				message.setStatusId(cursor.getInt(2));//_statusId
				return message;
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Error getMessage :"+msgId, e);
		}finally {
			if (cursor!=null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * True as soon as one row of the type exists; only the first row is read.
	 */
	public boolean hasMessagesByType(int msgType) {
		if (Logger.enabled) Logger.debug(TAG, "hasMessagesByType msgType="+msgType);
		Cursor cursor = null;
		try {
			cursor = db.query("messages", COLUMNS, TYPE_WHERE, new String []{String.valueOf(msgType)}, null, null, null);
			if (cursor!=null && cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Error hasMessagesByType :"+msgType, e);
		}finally {
			if (cursor!=null)
				cursor.close();
		}
		return false;
	}

	/**
	 * Overwrites type and text but leaves _statusId; unlike insertMessage, a null text is passed
	 * on as is.
	 */
	public void updateMessage(int msgId, int type, String message) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("_type", type);
			cv.put("_message", message);
			int updated = db.update("messages", cv, ID_WHERE, new String [] { String.valueOf(msgId)});
			Logger.debug(TAG, "updated "+updated+"rows for messsage id "+msgId+" type "+type+" message "+message);
		} catch (Exception e) {
			if (Logger.enabled) Logger.warn(TAG, "Update Message exception : "+e.toString());
		}
	}
	
	/**
	 * Returns true whenever the update does not throw, even if no row has that id.
	 */
	public boolean updateMessageStatusId(int messageId, int statusId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("_statusId", statusId);
			db.update("messages", cv, ID_WHERE, new String [] { String.valueOf(messageId)});
			if (Logger.enabled) 
				Logger.debug(TAG, "updateMessageStatusId id="+messageId+" statusId="+statusId);
			return true;
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "updateMessageStatusId exception : "+e.toString(), e);
		}
		return false;
	}

	public long insertMessageFields(int type, String message, int statusId) {
		return insertMessage(db ,type, message, statusId);
	}

	/**
	 * The object's own id is not used or set; the new id is only returned.
	 */
	public long insertMessageObject(Message message) {
		return insertMessage(db,message.getType(), message.getText(), message.getStatusId());
	}
}
