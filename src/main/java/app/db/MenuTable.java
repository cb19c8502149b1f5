/*
 * Stores the app's navigation menu in the SQLite "menu" table and turns its rows into MenuData
 * objects for display. Default entries come from MenuFactory.buildMenu: insertDefaults writes
 * them, recreateTable drops and recreates the table before reinserting them, and refreshIcons
 * rewrites their left_image values by name. Reads go through queryMenus, which maps each row with
 * toMenuItem, filters it with isVisibleForUser and folds rows sharing a name and having a subname
 * under one parent entry. Menus are identified by their display name, compared against labels the
 * constructor loads from string resources.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import app.billing.model.AppConfig;
import app.billing.model.MenuData;
import app.billing.model.MenuFactory;
import app.billing.model.SettingsHandler;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MenuTable {

	private static final String TAG = "MenuTbl";

	private Context context;
	private SQLiteDatabase db;

	/**
	 * Bound with String.valueOf(id) by setMenuVisible.
	 */
	public static final String ID_WHERE ="id" + "=?";

	private static final String STATIC_TRUE_WHERE = "static" + "=" + "1";
	/**
	 * Marks rows stored with static false; saveMenuItems deletes these when asked to drop dynamic
	 * entries.
	 */
	private static final String STATIC_FALSE_WHERE = "static" + "=" + "0";

	private static final String VISIBLE_WHERE = "visible" + "=1";

	/**
	 * Matches only rows whose type column is 2; getDynamicMenus uses it.
	 */
	private static final String TYPE_WHERE = "type" + "=" + 2;

	private static final String FEATURE_WHERE = "iabilling_feature" + "=?";

	/**
	 * toMenuItem reads these by position 0 to 13, so any reorder or insertion here must be
	 * mirrored there.
	 */
	private static final String COLUMNS[] = new String[]{"id","name","subname","icon","left_image","image","open_screen","link", "category_id", "static", "type", "iabilling_sku", "iabilling_feature","visible"};

	/**
	 * These hold localized text, and visibility and icon choice work by comparing it with the
	 * stored menu name, so a row matches only while its name equals the current resource text.
	 */
	private String loginLabel;
	private String logoutLabel;
	private String setStatusLabel;
	private String responderStatusLabel;
	private String keywordStatusLabel;
	private String senderStatusLabel;
	private String settingsLabel;
	private String whatsSettingsLabel;
	private String sentListLabel;
	private String keywordDashboardLabel;
	private String aboutLabel;
	private String requestFeatureLabel;
	private String bugReportLabel;
	private String rateUsLabel;
	private String copyDbLabel;
	private String stopServerLogsLabel;
	private String groupManagementLabel;
	private String subscriptionLabel;
	private String responderStatusAltLabel;
	private String keywordStatusAltLabel;
	private String senderStatusAltLabel;
	private String subscriptionManagementLabel;
	private String subscrMsgStatusLabel;
	private String helpLabel;
	private String backupLabel;
	private String diagnosticLabel;
	private String importCsvProfilesLabel;
	private String partnerLabel;

	/**
	 * Resolves each label once per instance; the three Alt labels load the same resources as
	 * responderStatusLabel, keywordStatusLabel and senderStatusLabel, so each pair holds identical
	 * text.
	 */
	public MenuTable(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
		loginLabel = this.context.getString(R.string.menu_facebook_login);
		logoutLabel = this.context.getString(R.string.menu_facebook_logout);
		setStatusLabel = this.context.getString(R.string.menu_set_status);
		responderStatusLabel = this.context.getString(R.string.menu_edit_responder_status);
		keywordStatusLabel = this.context.getString(R.string.menu_edit_keyword_status);
		senderStatusLabel = this.context.getString(R.string.menu_edit_sender_status);
		settingsLabel = this.context.getString(R.string.menu_settings);
		whatsSettingsLabel = this.context.getString(R.string.menu_whats_settings);
		sentListLabel = this.context.getString(R.string.menu_sent_list);
		keywordDashboardLabel = this.context.getString(R.string.menu_keyword_dashboard);
		aboutLabel = this.context.getString(R.string.menu_about);
		requestFeatureLabel = this.context.getString(R.string.menu_request_feature);
		bugReportLabel = this.context.getString(R.string.menu_bug_report);
		rateUsLabel = this.context.getString(R.string.menu_rate_us);
		copyDbLabel = this.context.getString(R.string.menu_copy_db);
		stopServerLogsLabel = this.context.getString(R.string.menu_stop_send_server_logs);
		groupManagementLabel = this.context.getString(R.string.menu_group_management);
		subscriptionLabel = this.context.getString(R.string.menu_subscription);
		responderStatusAltLabel = this.context.getString(R.string.menu_edit_responder_status);
		keywordStatusAltLabel = this.context.getString(R.string.menu_edit_keyword_status);
		senderStatusAltLabel = this.context.getString(R.string.menu_edit_sender_status);
		subscriptionManagementLabel = this.context.getString(R.string.menu_subscription_management);
		subscrMsgStatusLabel = this.context.getString(R.string.menu_edit_subscr_msg_status);
		helpLabel = this.context.getString(R.string.menu_help);
		backupLabel = this.context.getString(R.string.menu_backup);
		diagnosticLabel = this.context.getString(R.string.menu_diagnostic);
		importCsvProfilesLabel = this.context.getString(R.string.menu_import_csv_profiles);
		partnerLabel = this.context.getString(R.string.menu_partner);
	}

	/**
	 * Maps the current row in COLUMNS order; static and visible become true only for the stored
	 * value 1, and the category's name and show flag are copied from MenuCategoryTbl. Any
	 * exception, including reading name from a null category, is logged and null is returned,
	 * which queryMenus skips.
	 */
	private MenuData toMenuItem(Cursor cursor, MenuCategoryTbl menuCategoryTbl) {
		MenuData menuData = null;
		try {
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			String sub = cursor.getString(2);
			byte[] leftIconBytes = cursor.getBlob(3);
			int leftResourceIcon = cursor.getInt(4);
			byte[] imageBytes = cursor.getBlob(5);
			String activity = cursor.getString(6);
			String link = cursor.getString(7);
			int categoryId = cursor.getInt(8);
			MenuCategoryTbl.Category category = menuCategoryTbl.getCategory(categoryId);
			boolean isStatic = cursor.getInt(9) == 1;
			int dynamicType = cursor.getInt(10);
			String sku = cursor.getString(11);
			String appFeature = cursor.getString(12);
			boolean visible = cursor.getInt(13) == 1;

			menuData = new MenuData(id,name, sub, leftIconBytes, leftResourceIcon, imageBytes,
					activity, link, categoryId, category.name, category.show, isStatic, dynamicType, sku, appFeature,visible);

		} catch (Exception e) {
			Logger.error(TAG, "Exception extractData "+e.getMessage(), e);
		}
		return menuData;
	}

	/**
	 * Builds insert values: empty strings and null blobs are left out so the column takes its
	 * schema default. left_image and visible are never set here, so inserted rows start visible
	 * and get icons only through refreshIcons.
	 */
	public static ContentValues toContentValues(MenuData menu, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(menu.getName())) {
			cv.put("name", menu.getName());
		}
		if (!TextUtils.isEmpty(menu.getSubname())) {
			cv.put("subname", menu.getSubname());
		}
		if (menu.getLeftIconBytes() != null) {
			cv.put("icon", menu.getLeftIconBytes());
		}
		if (menu.getImageBytes() != null) {
			cv.put("image", menu.getImageBytes());
		}
		if (!TextUtils.isEmpty(menu.getActivity())) {
			cv.put("open_screen", menu.getActivity());
		}
		if (!TextUtils.isEmpty(menu.getLink())) {
			cv.put("link", menu.getLink());
		}
		if (menu.getGroupId() > 0) {
			cv.put("type", menu.getGroupId());
		}
		// Example: a menu with category name set and id -1 gets its id looked up by name, and the
		// id is written back into the MenuData as well as into the values.
		if (menu.getCategoryName() != null && menu.getCategoryId() < 0) {
			menu.setCategoryId(MenuCategoryTbl.getCategoryId(menu.getCategoryName(),db));
		}
		cv.put("category_id", menu.getCategoryId());
		// Stored as 1 or 0, which toMenuItem reads back by comparing with 1.
		cv.put("static", menu.isStatic());
		// Written unconditionally, so a group id of zero or below is stored too and replaces the
		// value put above.
		cv.put("type", menu.getGroupId());
		if (!TextUtils.isEmpty(menu.getSku())) {
			cv.put("iabilling_sku", menu.getSku());
		}
		if (!TextUtils.isEmpty(menu.getAppFeature())) {
			cv.put("iabilling_feature", menu.getAppFeature());
		}

		return cv;
	}

	/**
	 * Ordering by category then id keeps a category's items together and lets rows with a subname
	 * follow one another. On any error the rows gathered so far are returned, never null.
	 */
	private synchronized ArrayList<MenuData> queryMenus(String where, boolean useSubMenu) {
		ArrayList<MenuData> menuList = new ArrayList<>();
		Cursor cursor = null;
		MenuData lastItem = null;
		boolean added = false;
		// Fetched once per query and reused for every row's category lookup.
		MenuCategoryTbl tbl = DbHandler.getInstance(context).getMenuCategoryTbl();
		try {
			// Null selection arguments, because every where string passed in has no placeholders.
			cursor = db.query("menu", COLUMNS, where, null, null, null, "category_id asc, id asc");
			if (cursor == null) {
				return menuList;
			}
			while (cursor.moveToNext()) {
				MenuData menuData = toMenuItem(cursor, tbl);
				if (menuData==null || !isVisibleForUser(menuData)) {
					continue;
				}
				// rows with a subname are grouped under the first row of the same name
				if (!TextUtils.isEmpty(menuData.getSubname())) {
					// A row opens a new parent when no parent exists yet or its name differs from
					// the last parent. Example: rows A/x, A/y, B/none give the list [A/x, B], and
					// A/x holds both A/x and A/y as submenus, since the parent is added to itself.
					if (!added || !lastItem.getName().equals(menuData.getName())){
						menuList.add(menuData);
						lastItem = menuData;
						added = true;
					}
					lastItem.addSubMenu(menuData);
				}else {
					menuList.add(menuData);
				}
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Error getMenu", e);
		}finally {
			if (cursor!=null)
				cursor.close();
		}
		return menuList;
	}

	/**
	 * All defaults go in one transaction; an exception skips setTransactionSuccessful, so
	 * endTransaction rolls every insert back. Static so it can run with just a database handle.
	 */
	public static void insertDefaults(Context context, SQLiteDatabase db) {
		MenuData[] menusArray = MenuFactory.buildMenu(context);
		try {
			db.beginTransaction();
			for (int i=0;i<menusArray.length;i++) {
				db.insert("menu", null, toContentValues(menusArray[i],db));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Init Default Statuses exception : "+e.toString(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A menu is hidden when any rule matches: login and logout need Facebook login; without app
	 * login, login hides once user_login is true and logout hides while it is false; copy-db,
	 * stop-logs and diagnostic entries always hide; subscription items need hasSubscription;
	 * settings needs responder, sender or keywords. Example: hasLogin false with user_login true
	 * shows logout only.
	 */
	private boolean isVisibleForUser(MenuData menuData) {
		// Read on every call, so each row re-reads the preference.
		boolean isLogin = SettingsHandler.getInstance(context).getBoolean("user_login", false);

		return !(!AppConfig.hasFacebookLogin(context) && (loginLabel.equals(menuData.getName()) || logoutLabel.equals(menuData.getName())))
				&&
				!(!AppConfig.hasLogin(context) && isLogin && loginLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasLogin(context) && !isLogin && logoutLabel.equals(menuData.getName()))
				&&
				!(copyDbLabel.equals(menuData.getName()))
				&&
				!(stopServerLogsLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasGroupManagement(context) && groupManagementLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasSubscription(context) && subscriptionLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasSubscription(context) && subscriptionManagementLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasSubscription(context) && subscrMsgStatusLabel.equals(menuData.getName()))
				&&
				!(responderStatusAltLabel.equals(menuData.getName()) && (!AppConfig.isResponderEnabled(context) && !AppConfig.isWhatsappOnlyResponder(context)))
				&&
				!(!AppConfig.hasKeywords(context) && keywordStatusAltLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.isSenderEnabled(context) && senderStatusAltLabel.equals(menuData.getName()))
				&&
				!(whatsSettingsLabel.equals(menuData.getName()) && !AppConfig.isWhatsappOnlyResponder(context))
				&&
				!(settingsLabel.equals(menuData.getName()) &&
						!(AppConfig.isResponderEnabled(context) || AppConfig.isSenderEnabled(context) || AppConfig.hasKeywords(context)))
				&&
				!(diagnosticLabel.equals(menuData.getName()))
				&&
				!(!AppConfig.hasCsvProfileImport(context) && importCsvProfilesLabel.equals(menuData.getName()));
	}

	/**
	 * Appends every non-empty iabilling_sku from all rows to inaps, duplicates included, and
	 * leaves earlier list contents in place; subs is only logged, never filled.
	 */
	public void fillKeywordSkuTypeLists(List<String> inaps,List<String> subs) {
		Logger.debug(TAG, "getSkuList");
		Cursor cursor = null;
		try {
			cursor = db.query("menu", new String[]{"iabilling_sku"}, null, null, null, null, null);
			if (cursor==null) {
				return;
			}
			while (cursor.moveToNext()) {
				String sku = cursor.getString(0);
				if (!TextUtils.isEmpty(sku))
					inaps.add(sku);
			}
			Logger.debug(TAG, "getSkuList return inaps "+inaps.toString()+" subs "+subs.toString());
		} catch (Exception e) {
			Logger.error(TAG, "Error getMenu", e);
		}finally {
			if (cursor!=null)
				cursor.close();
		}
	}

	/**
	 * Returns the first row whose iabilling_feature equals feature, with no ordering, so among
	 * several matches the row chosen is up to SQLite; null when none matches or on error.
	 */
	public MenuData getMenuByFeature(String feature) {
		if (Logger.enabled) Logger.debug(TAG,"getMenuData appFeature="+feature);
		Cursor cursor = null;
		try {
			cursor = db.query("menu", COLUMNS, FEATURE_WHERE, new String[]{feature}, null, null, null);
			if (cursor==null) {
				return null;
			}
			MenuCategoryTbl menuCategoryTbl = DbHandler.getInstance(context).getMenuCategoryTbl();
			if (cursor.moveToNext()) {
				MenuData menuData = toMenuItem(cursor, menuCategoryTbl);
				if (Logger.enabled) Logger.debug(TAG,"getMenuData found : "+menuData.toString());
				return menuData;
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Error getMenu", e);
		}finally {
			if (cursor!=null)
				cursor.close();
		}
		return null;
	}

	/**
	 * A positive MenuFactory icon takes precedence; otherwise the label chain is tried in order,
	 * so text shared by two labels resolves to the earlier branch. Returns -1 when nothing
	 * matches.
	 */
	public int getIconRes(String menuName){
		if (menuName==null) {
			return R.mipmap.ic_launcher;
		}
		int iconRes = MenuFactory.getMenuIcon(context, menuName);
		if (iconRes>0) {
			return iconRes;
		}
		if (menuName.equals(loginLabel)) {
			return R.drawable.ic_menu_login;
		}else if (menuName.equals(logoutLabel)) {
			return R.drawable.ic_menu_logout;
		}else if (menuName.equals(setStatusLabel)) {
			return R.drawable.ic_set_status_turn_status;
		}else if (menuName.equals(responderStatusLabel)) {
			return R.drawable.ic_edistatus_plus;
		}else if (menuName.equals(keywordStatusLabel)) {
			return R.drawable.ic_menu_add_status;
		}else if (menuName.equals(senderStatusLabel)) {
			return R.drawable.ic_add_edit_schedule;
		}else if (menuName.equals(whatsSettingsLabel)) {
			return R.drawable.ic_menu_whats_settings;
		}else if (menuName.equals(settingsLabel)) {
			return R.drawable.ic_menu_settings;
		}else if (menuName.equals(sentListLabel)) {
			return R.drawable.ic_menu_sent_list;
		}else if (menuName.equals(keywordDashboardLabel)) {
			return R.drawable.ic_subscription_managment;
		}else if (menuName.equals(groupManagementLabel)) {
			return R.drawable.ic_group_managment;
		}else if (menuName.equals(subscriptionLabel)) {
			return R.drawable.ic_subscription_managment;
		}else if (menuName.equals(helpLabel)) {
			return R.drawable.ic_menu_help;
		}else if (menuName.equals(aboutLabel)) {
			return R.drawable.ic_menu_about;
		}else if (menuName.equals(requestFeatureLabel)) {
			return R.drawable.ic_menu_feature_request;
		}else if (menuName.equals(bugReportLabel)) {
			return R.drawable.ic_menu_bug_report;
		}else if (menuName.equals(rateUsLabel)) {
			return R.drawable.ic_menu_rate_us;
		}else if (menuName.equals(copyDbLabel)) {
			return R.drawable.ic_menu_help;
		}else if (menuName.equals(backupLabel)) {
			return R.drawable.ic_menu_backup;
		}else if (menuName.equals(diagnosticLabel)) {
			return R.drawable.ic_menu_diagnostic;
		}else if (menuName.equals(importCsvProfilesLabel)) {
			return R.drawable.ic_csv_import;
		}
		else if (menuName.equals(partnerLabel)) {
			return R.drawable.ic_menu_login;
		}

		return -1;
	}

	/**
	 * Updates by name, so every row sharing a default's name, such as its submenu rows, gets the
	 * same left_image. There is no transaction: each update commits alone, and an exception stops
	 * the loop for the remaining menus.
	 */
	public void refreshIcons(Context ctx) {
		Logger.debug(TAG, "DB refreshIcons for Menu");
		MenuData[] menus = MenuFactory.buildMenu(ctx);
		ContentValues cv = new ContentValues(2);
		String menuSelection = new StringBuffer().append("name").append("=?").toString();
		int updated;
		try {
			for (int i=0;i<menus.length;i++) {
				// The value lands in left_image, which toMenuItem reads as the integer left
				// resource icon; cv is cleared after each row so values never carry over.
				cv.put("left_image", menus[i].resolveFeature(ctx));
				updated = db.update("menu", cv, menuSelection, new String[]{menus[i].getName()});
				if (Logger.enabled)
					Logger.debug(TAG, "refresh menu icons updated rows="+updated+" menu="+menus[i].toString());
				cv.clear();
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Init Default Statuses exception : "+e.toString(), e);
		}
	}

	/**
	 * A false value drops the row from getVisibleMenus on the next read; failures are logged only
	 * and nothing is returned.
	 */
	public void setMenuVisible(int id, boolean visible) {
		ContentValues contentValues;
		try {
			contentValues = new ContentValues();
			contentValues.put("visible", visible);
			int updated = db.update("menu", contentValues, ID_WHERE, new String [] { String.valueOf(id)});
			if (Logger.enabled) Logger.debug(TAG, "setMenuVisible id="+id+" visible= "+visible+" count="+updated);
		} catch (Exception e) {
			if (Logger.enabled) Logger.warn(TAG, "setMenuVisible exception : "+e.toString());
		}
	}

	/**
	 * Drop and create share one transaction, so a failed drop rolls back and leaves the old table;
	 * insertDefaults then runs either way in its own transaction. Dynamic rows and visible flags
	 * set earlier are lost.
	 */
	public synchronized void recreateTable() {
		if (Logger.enabled) Logger.debug(TAG, "updateMenuData");
		// category_id and static are NOT NULL, which toContentValues always supplies; visible
		// defaults to 1.
		String CREATE_MENU_TABLE = "create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );";

		String dropTable = new StringBuffer().append("DROP TABLE ").append("menu").toString();
		try {
			db.beginTransaction();
			//delete all menu data (delete static and dynamic)
			db.execSQL(dropTable);
			//recreate MENU table
			db.execSQL(CREATE_MENU_TABLE);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "deleted from update Menu data error : "+e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
		MenuTable.insertDefaults(context, db);
	}

	/**
	 * Optionally deletes dynamic rows, then inserts the list, in one transaction. db.insert
	 * reports a failed row with -1 rather than throwing, so that row is skipped and the rest
	 * commit; an exception, such as from toContentValues, rolls back the delete too. A null list
	 * with dropDynamic true only deletes.
	 */
	public synchronized void saveMenuItems(ArrayList<MenuData> menuDataList, boolean dropDynamic) {
		Logger.debug(TAG, "updateMenuData dataList size="+(menuDataList==null?"null":menuDataList.size()));

		try {
			db.beginTransaction();

			if (dropDynamic) {
				int deleted = db.delete("menu", STATIC_FALSE_WHERE, null);
				Logger.debug(TAG, "deleted "+deleted+" dynamic menu rows");
			}

			if (menuDataList!=null) {
				for (MenuData menuData : menuDataList) {
					db.insert("menu", null, toContentValues(menuData, db));
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.error(TAG, "Error insert new dynamic menu data : "+e.getMessage(), e);
		} finally {
			// endTransaction commits here and can throw on failure, so it is caught to keep the
			// error from reaching the caller.
			try {
				db.endTransaction();
			} catch (SQLiteException e) {
				Logger.error(TAG, "Error commit : "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Rows of type 2 whatever their visible flag, still passed through isVisibleForUser.
	 */
	public ArrayList<MenuData> getDynamicMenus() {
		return queryMenus(TYPE_WHERE, false);
	}

	/**
	 * Only rows with visible stored as 1.
	 */
	public synchronized ArrayList<MenuData> getVisibleMenus() {
		return queryMenus(VISIBLE_WHERE, true);
	}
}
