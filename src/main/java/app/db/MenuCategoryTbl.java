/*
 * Maintains the dynamic_menu table of menu categories, each with an autoincrement id, an
 * upper-cased name and a show flag. Default rows come from two parallel resource arrays, names and
 * show values, which initDefaultCategories inserts in one transaction. recreateTable drops and
 * rebuilds the table, then seeds it again. getCategoryId finds a category by name or creates it,
 * and getCategory turns a row into a Category holding the name and show flag.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class MenuCategoryTbl {
	
	private static final String TAG = "MenuCategoryTbl";
	private static final String TBL_NAME = "dynamic_menu";
	private static final String COL_ID = "id";
	private static final String COL_NAME = "name";
	private static final String COL_SHOW = "show";
	private static final int CATEGORY_SHOW_TRUE = 1;
	
	private static final String WHERE_ID = COL_ID + "=?";
	private static final String WHERE_NAME = COL_NAME + "=?";
	private static final String[] COLUMNS = new String[] { COL_ID, COL_NAME, COL_SHOW };
	

	private SQLiteDatabase database;
	private Context context;

	public MenuCategoryTbl(Context context, SQLiteDatabase database) {
		this.context = context;
		this.database = database;
	}
		
	/**
	 * Names are compared upper-cased, matching how insertCategory stores them, so "work" finds
	 * "WORK". A missing name is inserted with show set and its new id returned; a null name or a
	 * query error ends in the catch and returns -1.
	 */
	public static int getCategoryId(String name, SQLiteDatabase dataBase) {
		Cursor cursor = null;
		try {
			cursor = dataBase.query(TBL_NAME, COLUMNS, WHERE_NAME, new String[]{String.valueOf(name.toUpperCase())}, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getInt(0);
			}
			long insertedId = insertCategory(name, true, dataBase);
			return  (int) insertedId;

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "Error getCategoryId : " + e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
	
	public static synchronized void initDefaultCategories(Context context, SQLiteDatabase database) {
		Logger.debug(TAG, "initDefault categories");
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.menu_category);
		int[] show = res.getIntArray(R.array.menu_category_show);

		try {

			database.beginTransaction();
			// Both arrays are read at the same index, so the show array must be at least as long
			// as names. A shorter one throws, and the whole batch is rolled back.
			for (int i = 0; i < names.length; ++i) {
				String name = names[i];
				int shouw = show[i];
				// Only a show value of 1 makes the category visible; any other number stores it
				// hidden.
				insertCategory(name, shouw == CATEGORY_SHOW_TRUE, database);
			}

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.warn(TAG, "Init Default Statuses exception : " + e.toString());
		} finally {
			database.endTransaction();
		}
	}
	private static synchronized long insertCategory(String name, boolean show, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, name.toUpperCase());
		// The boolean is stored as 1 or 0, which getCategory compares against CATEGORY_SHOW_TRUE.
		values.put(COL_SHOW, show);
		return database.insert(MenuCategoryTbl.TBL_NAME, null, values);
	}
	
	public MenuCategoryTbl.Category getCategory(int id) {
		// Any id of zero or below is read as id 1.
		if (id <= 0) {
			id = 1;
		}
		Cursor cursor = null;
		try {
			cursor = database.query(TBL_NAME, COLUMNS, WHERE_ID, new String[] { String.valueOf(id) }, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				String categoryName = cursor.getString(1);
				boolean show = cursor.getInt(2) == CATEGORY_SHOW_TRUE;
				MenuCategoryTbl.Category category = new MenuCategoryTbl.Category(categoryName, show);					
				return  category;
			} else {
				Logger.debug(TAG, "Category Table is EMPTY!!!");
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "Error getCategoryName : " + e.getMessage() + " for id " + id, e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns null when no row has the id or the query fails.
		return null;
	}
	public synchronized void recreateTable() {
		if (Logger.enabled) {
			Logger.debug(TAG, "updateMenuCategoryData");
		}
		String sql = new StringBuffer().append("DROP TABLE ").append(TBL_NAME).toString();
		// The drop and the create run in one transaction, so if either throws, nothing is
		// committed. The defaults are still inserted afterwards, and any failure there is caught
		// and logged inside initDefaultCategories.
		try {
			database.beginTransaction();
			database.execSQL(sql);
			sql =
					"create table " + TBL_NAME + "(" + COL_ID + " integer primary key autoincrement, " +
					COL_NAME + " text, " + COL_SHOW + " boolean" + ");";
			database.execSQL(sql);
			database.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.warn(TAG, "updateMenuCategoryData exception : " + e.getMessage());
		} finally {
			database.endTransaction();
		}
		// Seeding runs in its own transaction, after the rebuild transaction has ended.
		initDefaultCategories(context, database);
	}
	
	/**
	 * Category is a non-static inner class, so each instance is tied to the MenuCategoryTbl that
	 * made it; its fields are package-visible.
	 */
	public class Category {
		String name;
		boolean show;
		public Category(String name, boolean show) {
			super();
			this.name = name;
			this.show = show;
		}
	}
}
