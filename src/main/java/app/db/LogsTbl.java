/*
 * Stores timestamped log messages in the logs table, keeps their number bounded, and can export
 * them to a text file. The row count is cached in rowCount. The constructor counts the table once,
 * addLog increments the count after each insert, and deleteOldLogs recounts after trimming.
 * flashDbToFile writes every row as one line of date text and message to a file in the app storage
 * dir, then shows a success or error message through About.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.web.keywordsmsautoreply.R;

import app.util.FileUtils;
import app.billing.model.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsTbl {

	private static final String TBL_NAME = "logs";
	private static final String COL_DATE = "date";
	private static final String COL_LOGS = "logs";

	public static final String[] COLUMNS = new String[] {COL_DATE,COL_LOGS};
	private SQLiteDatabase database;
	private int rowCount;
	public LogsTbl(SQLiteDatabase database) {
		this.database = database;
		rowCount = countLogs();
	}
	
	private void deleteOldLogs() {
		// Picks the 50 smallest date values and deletes every row whose date is among them. Rows
		// that share one of those timestamps go too, so more than 50 rows can be removed.
		final String sql = "DELETE FROM "+TBL_NAME+" WHERE "+COL_DATE+" IN (SELECT "+COL_DATE+" FROM "+TBL_NAME+" ORDER BY "+COL_DATE+" LIMIT "+50+");";
		try {
			database.execSQL(sql);
		}catch(Exception e) {
			new StringBuilder().append("deleteLogs Exception=").append(e.getMessage());
		}
		rowCount = countLogs();
	}
	
	private int countLogs() {
		Cursor cur = null;
		int count = 0;
		try{
			// Counts by loading every row and taking the cursor size; on an error the count stays
			// 0.
			cur = database.rawQuery("SELECT  * FROM logs", null);
			if(cur!=null) {
				count = cur.getCount();
			}
		}catch(Exception e) {		
			new StringBuilder().append("isDbSizeExidedMax Exception=").append(e.getMessage());
		}finally {
			if(cur!=null) {
				cur.close();
			}
		}
		return count;
	}
	private void insertLog(String msg) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(LogsTbl.COL_DATE, System.currentTimeMillis());
		contentValues.put(LogsTbl.COL_LOGS, msg);
		database.insert(LogsTbl.TBL_NAME, null, contentValues);
	}
	public void deleteAllLogs() {
		try{
			database.execSQL("DELETE FROM "+TBL_NAME);
		} catch (Exception e) {
			new StringBuilder().append("deleteAll Exception=").append(e.getMessage());
		}
		
	}
	public boolean flashDbToFile() {
		Cursor cursor = null;
		OutputStreamWriter writer = null;
		try {
	        StringBuilder str = new StringBuilder();
	        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd MMM yy");
	        
	        File dir = FileUtils.getAppStorageDir("logs", -1);
	        if(dir==null) {
	        	// Falls back to a fixed external storage path when no app storage dir is returned.
	        	dir=new File("/mnt/sdcard");
	        }
	        
	        final File file = new File(dir, "LemiLogs.txt");
	        // Removing an old export first lets createNewFile succeed; if it still returns false,
	        // the export stops with an error message.
	        if (file.exists()) {
	        	file.delete();
	        }
	        if (!file.createNewFile()) {
	            About.showMessageStatic(R.string.flash_log_error);
	        	return false;
	        }
	        writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	        cursor = database.query(TBL_NAME, COLUMNS, null, null, null, null, null);
	        if (cursor != null) {
	            while (cursor.moveToNext()) {
	                
	                long time = cursor.getLong(0);
	                str.append(new Date(time).toString());
	                str.append(" ");
	                str.append(cursor.getString(1));
	                str.append(AppConfig.NEWLINE);
	                writer.write(str.toString());
	                // The builder is emptied after each row so that every write holds exactly one
	                // line.
	                str.delete(0, str.length());
	            }
	        }
	    } catch (Exception e) {
	    	new StringBuilder().append("flashDbToFile exception=").append(e.getMessage());
	        About.showMessageStatic(R.string.flash_log_error);
	    	return false;
	    }finally{
	    	if(cursor!=null) {
	    		cursor.close();
	    	}
	    	if(writer!=null) {
	    		try {
	    			writer.close();
	    		} catch (IOException e) {
	    		}
	        }
	    }
        About.showMessageStatic(R.string.flash_log_sucess);
        return true;
	    
	}
	public void addLog(String log) {
		// The check runs before inserting. With 20000 rows whose dates are all different, the trim
		// leaves 19950 rows and the insert then makes 19951.
		if(rowCount>=20000) {
			deleteOldLogs();
		}
		insertLog(log);
		++rowCount;
	}
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryAllLogs() {
		return database.query(LogsTbl.TBL_NAME, COLUMNS, null, null, null, null, null);
	}
	
}
