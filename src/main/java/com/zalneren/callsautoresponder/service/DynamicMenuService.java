/*
 * Fetches a menu JSON over HTTP, converts its menu entries and in-app items into
 * app.billing.model.MenuData rows with downloaded icon bytes, saves them through the keyword DAO
 * and schedules the next refresh with UpdateReceiver. startMenuUpdate enqueues a "load_menu"
 * intent, and onHandleWork builds the URL from the request type and hands a GsonRequest to
 * HttpRequestHandler. Results come back through MenuResponseListener or MenuErrorListener. A
 * failed type 1 (language-specific) request re-enqueues a type 2 (default file) request, and a
 * failed type 2 request schedules a one-day retry. The fields are filled in onCreate and must be
 * set before any request is built.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.http.GsonRequest;
import com.zalneren.callsautoresponder.http.HttpRequestHandler;
import com.zalneren.callsautoresponder.http.MenuData;
import com.zalneren.callsautoresponder.http.MenuInappData;
import com.zalneren.callsautoresponder.http.MenuResponse;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;
import app.db.DbHandler;
import app.db.IaBillingTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the remote menu JSON, turns its menu entries and in-app items into app.billing.model.MenuData rows,
 * stores them, and then schedules the next update through UpdateReceiver.
 */
public class DynamicMenuService extends JobIntentService {

    protected Context context;
    protected HttpRequestHandler requestHandler;
    protected SettingsHandler menuManager;
    protected DbHandler database;

    /**
     * Base file name with no suffix, chosen in initFields between the main and alternate resource
     * by AppConfig.useMainMenuFile.
     */
    protected String menuFileName;

    /**
     * URL prefix that getRequestByType concatenates directly with the file name, so no separator
     * is inserted between them.
     */
    protected String menuUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs here so the context, the handlers and the URL parts exist before onHandleWork
        // builds a request.
        initFields();
    }

    private void initFields() {
        context = getApplicationContext();
        requestHandler = HttpRequestHandler.getInstance(context);
        menuManager = SettingsHandler.getInstance(context);
        database = DbHandler.getInstance(context);

        if (logging.Logger.DEBUG) logging.Logger.info("DynamicMenuService", "_context=" + context);

        menuUrl = context.getResources().getString(R.string.menu_url);
        int menuFileNameId = AppConfig.useMainMenuFile(context) ? R.string.menu_file_name : R.string.menu_alt_file_name;
        menuFileName = context.getResources().getString(menuFileNameId);
    }

    /**
     * Type 1 asks for the file for the device language and type 2 for the default file; any other
     * value yields an empty URL in getRequestByType. handleError also calls this with type 2 as
     * its fallback.
     */
    public static void startMenuUpdate(Context context, int type) {
        logging.Logger.info("DynamicMenuService", "updateDynamicMenuData");
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setAction("load_menu");
        DynamicMenuService.enqueue(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            if (logging.Logger.DEBUG) logging.Logger.info("DynamicMenuService", "onHandleIntent NULL. return.");
            return;
        }
        String action = intent.getAction();
        if (logging.Logger.DEBUG) logging.Logger.info("DynamicMenuService", "onHandleIntent dynamic update action : " + action);
        if ("load_menu".equals(action)) {
            // A missing type extra defaults to 1, the language-specific file.
            final int type = intent.getIntExtra("type", 1);
            String requestStr = getRequestByType(type);

            // use GSON request results
            GsonRequest<MenuResponse> gsonRequest = new GsonRequest<>(requestStr, MenuResponse.class, null, new MenuResponseListener(type), new MenuErrorListener(type));
            // Results arrive through the two listeners, which both carry the type so that a
            // failure knows which fallback to take.
            requestHandler.sendGetRequest(gsonRequest, "loadMenu");
        }
    }

    /**
     * Handles a parsed MenuResponse; a null response is ignored and schedules no further update.
     */
    private class MenuResponseListener implements Response.Listener<MenuResponse> {

        private int requestType;

        MenuResponseListener(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onResponse(final MenuResponse response) {
            logging.Logger.info("DynamicMenuService", "SucessfullyResponseListener onResponse response=" + response);
            if (response != null) {
                // The icon downloads below are synchronous and the database save follows them, so
                // all of this work runs on its own thread instead of the thread that delivers the
                // callback.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        ArrayList<app.billing.model.MenuData> menuDataList = new ArrayList<>();
                        try {
                            addMenuItems(menuDataList, response.dataList);
                            addInappItems(menuDataList, response.inappList);
                            // Menu rows and in-app rows are saved together in one call, with menu
                            // entries first.
                            DbHandler.getInstance(context).getKeywordDao().saveMenuItems(menuDataList, true);

                            // next update in 28 days
                            long newUpateInterval = 2419200000L;
                            // This line is reached only after the save completes, so the 28-day
                            // alarm is set only on success: 2419200000 ms = 28 × 86,400,000 ms.
                            UpdateReceiver.setUpdateAlarm(context, newUpateInterval, 1);
                        } catch (Exception e) {
                            logging.Logger.error("DynamicMenuService", "SucessfullyResponseListener onResponse exception=" + e.getMessage());
                            // An exception from conversion or saving takes the same fallback as a
                            // network error, keyed by this listener's type.
                            getService().handleError(requestType);
                        }
                    }
                };
                t.start();
            }
        }

        /**
         * Gives the anonymous Thread access to the outer service instance so it can call
         * handleError.
         */
        final DynamicMenuService getService() {
            return DynamicMenuService.this;
        }
    }


    /**
     * Routes Volley network or parse failures to handleError together with the request type.
     */
    private class MenuErrorListener implements Response.ErrorListener {

        private int requestType;

        MenuErrorListener(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            logging.Logger.info("DynamicMenuService", "ErrorResponseListener onErrorResponse error=" + error.getMessage());
            handleError(requestType);
        }
    }

    /**
     * For type 1 it enqueues type 2; for any other type it sets a retry alarm. For example, if the
     * localized file fails to load, a type 2 request is enqueued, and if that also fails, the
     * alarm fires in one day (86,400,000 ms).
     */
    private void handleError(int type) {
        logging.Logger.debug("DynamicMenuService", "handleError mType=" + type);
        if (type == 1) {
            // localized file failed, fall back to the default one
            startMenuUpdate(context, 2);
        } else {
            logging.Logger.debug("DynamicMenuService", "set update menu on error alarm");
            // retry in one day
            long retryPeriod = 86400000L;
            UpdateReceiver.setUpdateAlarm(context, retryPeriod, 1);
        }
    }

    /**
     * Builds menuUrl + menuFileName, adding "_<language>" for type 1. With language "de" the file
     * becomes <menuFileName>_de.json, and type 2 gives <menuFileName>.json. An empty language or
     * an unknown type leaves the string empty.
     */
    private String getRequestByType(int type) {
        String requestStr = "";
        if (type == 1) {
            String language = Locale.getDefault().getLanguage();
            if (!TextUtils.isEmpty(language)) {
                requestStr = menuUrl + menuFileName + "_" + language + ".json";
            }
        } else if (type == 2) {
            requestStr = menuUrl + menuFileName + ".json";
        }
        logging.Logger.info("DynamicMenuService", "getRequestByType requestStr=" + requestStr);
        return requestStr;
    }

    /**
     * Synchronous fetch, so callers must run it off the callback thread, as onResponse does. The
     * request tag pairs a fixed prefix with the menu name.
     */
    private byte[] downloadIconBytes(String url, String menuName) {
        return requestHandler.sendGetByteArrayRequestSynchrony(url, "getBitmapArray_" + menuName);
    }


    private static void enqueue(Context context, Intent intent) {
        // 1001 is the job id used for every enqueue of this service class.
        JobIntentService.enqueueWork(context, DynamicMenuService.class, 1001, intent);
    }

    /**
     * Converts each remote menu entry into a group-1 row; a null list adds nothing. If one entry
     * fails, for example when a non-numeric categoryId makes Integer.valueOf throw, that entry is
     * logged and skipped and the rest are still added.
     */
    private void addMenuItems(ArrayList<app.billing.model.MenuData> menuDataList, List<MenuData> menuData) {
        if (menuData != null) {
            for (int i = 0; i < menuData.size(); i++) {
                try {
                    MenuData data = menuData.get(i);
                    app.billing.model.MenuData menuData2 = new app.billing.model.MenuData();
                    menuData2.setGroupId(1);

                    menuData2.setName(data.name);

                    // Icon and image are fetched separately, and an empty URL leaves that field
                    // unset.
                    if (!TextUtils.isEmpty(data.icon)) {
                        byte[] leftIcon = downloadIconBytes(data.icon, menuData2.getName());
                        menuData2.setLeftIconBytes(leftIcon);
                    }
                    if (!TextUtils.isEmpty(data.image)) {
                        byte[] iconImage = downloadIconBytes(data.image, menuData2.getName());
                        menuData2.setImageBytes(iconImage);
                    }
                    String categoryId = data.categoryId;
                    // A missing category becomes category 1.
                    if (TextUtils.isEmpty(categoryId)) {
                        categoryId = "1";
                    }
                    int cateId = Integer.valueOf(categoryId);
                    menuData2.setCategoryId(cateId);
                    if (!TextUtils.isEmpty(data.link)) {
                        menuData2.setLink(data.link);
                    }
                    // Rows that come from the server are marked non-static.
                    menuData2.setStatic(false);
                    menuDataList.add(menuData2);
                } catch (Exception ex) {
                    if (logging.Logger.DEBUG)
                        logging.Logger.error("DynamicMenuService", "Parse menu exception: " + ex.getMessage());
                }
            }

        }
    }

    /**
     * Converts in-app entries into group-2 rows that carry the SKU. An entry naming an app_feature
     * is kept only when the billing table knows that feature; otherwise the continue skips it
     * before anything is added. Entries without an app_feature are kept with no feature set.
     */
    private void addInappItems(ArrayList<app.billing.model.MenuData> menuDataList, List<MenuInappData> inappData) {
        IaBillingTable iaBillingDao = database.getRunDao();
        if (inappData != null) {
            logging.Logger.info("DynamicMenuService", "inappData.size=" + inappData.size());
            for (int i = 0; i < inappData.size(); i++) {
                try {
                    MenuInappData data = inappData.get(i);
                    app.billing.model.MenuData menuData2 = new app.billing.model.MenuData();
                    menuData2.setGroupId(2);
                    menuData2.setStatic(false);

                    if (!TextUtils.isEmpty(data.app_feature)) {
                        String appFeature = data.app_feature;
                        if (iaBillingDao.getAppConstsByFeature(appFeature) != null) {
                            logging.Logger.info("DynamicMenuService", "Next billing feature=" + appFeature + " implemented in current version.");
                            menuData2.setAppFeature(appFeature);
                        } else {
                            logging.Logger.info("DynamicMenuService", "Next billing feature=" + appFeature + " NOT implemented in current version. Continue...");
                            continue;
                        }
                    }
                    menuData2.setName(data.name);
                    menuData2.setSubname(data.subname);
                    // setCategoryId is called only when the entry has a category.
                    if (!TextUtils.isEmpty(data.categoryId)) {
                        String categoryId = data.categoryId;
                        if (TextUtils.isEmpty(categoryId)) {
                            categoryId = "1";
                        }
                        int cateId = Integer.valueOf(categoryId);
                        menuData2.setCategoryId(cateId);
                    }
                    if (!TextUtils.isEmpty(data.icon)) {
                        byte[] leftIcon = downloadIconBytes(data.icon, data.name);
                        menuData2.setLeftIconBytes(leftIcon);
                    }
                    menuData2.setSku(data.sku);
                    logging.Logger.info("DynamicMenuService", "Add billing data: " + menuData2.toString());
                    menuDataList.add(menuData2);
                } catch (Exception ex) {
                    logging.Logger.error("DynamicMenuService", "Parse exception: " + ex.getMessage());
                }
            }
        }
    }
}
