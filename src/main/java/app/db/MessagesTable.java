package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.billing.model.MessageInfo;

import java.util.ArrayList;

/**
 * The message list of subscription builds: one status text per row (title, detail, summary,
 * suffix, footer), picked in the status editor by its status id.
 */
public class MessagesTable {

    public static final String CREATE_TABLE = "create table message_info(status_id integer primary key, title text, detail text, summary text, suffix text, footer text );";
    private static final String[] COLUMNS = {"status_id", "title", "detail", "summary", "suffix", "footer"};

    private final SQLiteDatabase database;

    public MessagesTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null when no row has this status id.
     */
    public MessageInfo getMessageInfo(int statusId) {
        ArrayList<MessageInfo> list = query("status_id=?", new String[]{String.valueOf(statusId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<MessageInfo> getAll() {
        return query(null, null);
    }

    private ArrayList<MessageInfo> query(String where, String[] args) {
        ArrayList<MessageInfo> result = new ArrayList<>();
        try (Cursor cursor = database.query("message_info", COLUMNS, where, args, null, null, "status_id asc")) {
            while (cursor.moveToNext()) {
                MessageInfo info = new MessageInfo();
                info.setStatusId(cursor.getInt(0));
                info.setTitle(cursor.getString(1));
                info.setDetail(cursor.getString(2));
                info.setSummary(cursor.getString(3));
                info.setSuffix(cursor.getString(4));
                info.setFooter(cursor.getString(5));
                result.add(info);
            }
        }
        return result;
    }
}
