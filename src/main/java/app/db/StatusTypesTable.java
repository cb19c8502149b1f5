package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

/**
 * Holds the status_types rows and seeds their defaults on the handle it is given.
 */
public class StatusTypesTable {

    private SQLiteDatabase database;

    /* Share constants */

    private static final String idSelection = "id" + "=?";
    private static final String[] idColumns = new String[]{"id"};
    private static final String[] nameColumns = new String[]{"name"};
    private static final String[] idNameColumns = new String[]{"id", "name"};

    /* End Share constants */

    public StatusTypesTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Seeds every entry of the status_type array in one transaction. If any step throws, nothing
     * is committed. Example: three entries are inserted with ids 1, 2 and 3.
     */
    public static void insertDefaultStatusTypes(Context context, SQLiteDatabase database) {
        final Resources res = context.getResources();

        String[] taskTypes = res.getStringArray(R.array.status_type);

        if (Logger.enabled) Logger.d("StatusTypesTbl", "initDefault");
        long count = 0;
        try {
            database.beginTransaction();
            for (int i = 0; i < taskTypes.length; i++) {

                ContentValues values = new ContentValues();
                // the type at index i gets id i + 1
                values.put("id", i + 1);
                values.put("name", taskTypes[i]);

                // insert returns -1 rather than throwing when a row is rejected, so such a row
                // does not stop the loop or the commit.
                count = database.insert("status_types", null, values);
                if (Logger.enabled)
                    Logger.d("StatusTypesTbl", "inserted next status type : id : " + count + " typeName : " + taskTypes[i]);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusTypesTbl", "Init Default Statuses exception : " + e.toString());
        } finally {
            // Without setTransactionSuccessful having run, this rolls back every insert of the
            // loop.
            database.endTransaction();
        }
    }
}
