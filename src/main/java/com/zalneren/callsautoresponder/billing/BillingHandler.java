/*
 * Wraps a billing manager that is chosen by class name from the app config and built by
 * reflection, keeps purchases and SKU details, and forwards purchase events to a caller's
 * listener. Purchases arrive through onPurchasesUpdated, either directly or after
 * onQueryPurchasesFinished has cleared the stored list. Each purchase is checked for expiry,
 * acknowledged if needed, and then stored. A pass over the whole batch then switches a fixed SKU's
 * active state in the sending queue. SKU ids are read from the database and requested in order,
 * inapp first and subs second; each response replaces the map entries of its type.
 */
package com.zalneren.callsautoresponder.billing;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.zalneren.marketlib.AsyncProcessListener;
import com.zalneren.marketlib.BillingManager;
import com.zalneren.marketlib.BillingUpdatesListener;
import com.zalneren.marketlib.Purchase;
import com.zalneren.marketlib.PurchasesResult;
import com.zalneren.marketlib.SkuDetails;

import logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.billing.model.SettingsHandler;
import app.billing.model.AppConfig;

import app.db.DbHandler;

public class BillingHandler implements BillingUpdatesListener {

    private static final String TAG = "BillingHandler";
    /**
     * Holds only purchases in state 1 that are already acknowledged or were acknowledged with
     * response code 0; a successful purchase query empties it first.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Keyed by each SkuDetails' own getSku(), so clearByType can remove entries using that value
     * as the key.
     */
    private final HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * Stays null if reflective construction fails, which is why every use of it is guarded.
     */
    private BillingManager mBillingManager;

    private DbHandler dbHandler;

    /**
     * Set true only by initiatePurchaseFlow; it lets a null purchase update trigger one re-query,
     * and queryPurchases resets it to false.
     */
    private boolean needQueryAfterPurchase = false;

    private BillingUpdatesListener mBillingUpdatesListener;
    private Activity mActivity;

    public BillingHandler(Context context, Activity activity, BillingUpdatesListener billingUpdateListener) {
        String billingManagerClass = AppConfig.getBillingManagerClass(context);
        Logger.debug(TAG, "Initialize BillingHandler for " + billingManagerClass);
        dbHandler = DbHandler.getInstance(context);
        this.mActivity = activity;
        this.mBillingUpdatesListener = billingUpdateListener;
        try {
            // The class named in the config must be a BillingManager with a public (Context,
            // BillingUpdatesListener) constructor. It receives the caller's listener as its update
            // listener; any reflection failure is only logged.
            mBillingManager = (BillingManager)Class.forName(billingManagerClass)
                    .getConstructor(Context.class, BillingUpdatesListener.class)
                    .newInstance(context, mBillingUpdatesListener);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            Logger.exception(TAG, "BillingManager class " + billingManagerClass + " create exeption:"  + e.getMessage(), e);
        }
    }

    private void fillSkuByTypesLists(List<String> skuInAppList, List<String> skuSubsList) {
        try {
            // Chooses the DAO that supplies SKU ids from the keyword flag; both DAOs fill the same
            // two lists, and any exception leaves them as filled so far.
            if (AppConfig.hasKeywords(mActivity)) {
                DbHandler.getInstance(mActivity).getSendingQueueDao().fillSkuTypeLists(skuInAppList, skuSubsList);
            } else {
                DbHandler.getInstance(mActivity).getKeywordDao().fillKeywordSkuTypeLists(skuInAppList, skuSubsList);
            }
        } catch (Exception e) {
            Logger.error(TAG, "fillSkuByTypesLists exception " + e.getMessage());
        }
    }

    private void handlePurchase(final Purchase purchase) {
        // An expired purchase of the fixed SKU is dropped before any acknowledgement or storage.
        if (!isValidFamiliarPurchase(purchase)) {
            Logger.info(TAG, "Got not valid familiar purchase: " + purchase + ". Skipping...");
            return;
        }
        Logger.debug(TAG, "Got a verified purchase: " + purchase);
        // 1 = purchased
        if (purchase.getPurchaseState() == 1) {
            // Acknowledgement is asynchronous, so the purchase is stored only later, from the
            // callback, and only if the response code is 0; other codes leave it out.
            if (!purchase.isAcknowledged()) {
                mBillingManager.acknowledgePurchase(purchase, new BillingManager.AcknowledgeListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(int responseCode, String debugMessage) {
                        Logger.debug(TAG, "onAcknowledgePurchaseResponse billingResult=" + responseCode
                                + " debugMessage=" + debugMessage);
                        if (responseCode == 0) {
                            mPurchases.add(purchase);
                        }
                    }
                });
            } else {
                mPurchases.add(purchase);
            }
        }
    }

    /**
     * Returns false only for the one fixed SKU once 31 days have passed since purchase; null,
     * other SKUs and exceptions all count as valid. For example, a purchase on day 0 stays valid
     * until day 31 and is rejected on day 32.
     */
    private boolean isValidFamiliarPurchase(Purchase purchase) {
        try {
            if (purchase != null && ("lemiweb.keyword.get.familar".equals(purchase.getSku()))) {
                long purchaseTime = purchase.getPurchaseTime();
                long endPurchasedTime = purchaseTime + 31 * DateUtils.DAY_IN_MILLIS;
                long now = System.currentTimeMillis();
                StringBuilder appendLog = new StringBuilder()
                        .append("isValidPurchase FAMILIAR_SKU");
                appendLog.append(" purchaseTime=").append(new Date(purchaseTime).toString());
                appendLog.append(" endPurchasedTime=").append(new Date(endPurchasedTime).toString());
                appendLog.append(" now=").append(new Date(now).toString());
                if (endPurchasedTime < now) {
                    // On expiry the sending-queue row with id 2 is set inactive before the false
                    // result is returned.
                    DbHandler.getInstance(mActivity).getSendingQueueDao().setActiveStateById(2, false);
                    return false; //not valid
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("isValidFamiliarPurchase exception=").append(e.getMessage());
        }
        return true;
    }

    /**
     * Runs only when the app has keywords. Any purchase of the fixed intro SKU sets that SKU
     * inactive. With no such purchase, the SKU is set active while install time plus 7 days is
     * still ahead, e.g. installed on day 0 and checked on day 5 gives true, on day 8 gives
     * nothing.
     */
    private void setKeywordSuperSalePurchasedActiveState(List<Purchase> purchases) {
        if (!AppConfig.hasKeywords(mActivity)) return;
        try {
            boolean superSaleExist = false;
            for (Purchase purchase : purchases) {
                if ("lemiweb.keyword.12month.unlimited.intro.v2".equals(purchase.getSku())) {
                    DbHandler.getInstance(mActivity).getSendingQueueDao().setActiveStateBySku(purchase.getSku(), false);
                    superSaleExist = true;
                }
            }
            Logger.debug(TAG, "setSuperSalePurchasedActiveState hasTrialPurchase=" + superSaleExist);
            if (!superSaleExist) {// super sale not exist
                SettingsHandler sh = SettingsHandler.getInstance(mActivity);
                // A missing install time defaults to 0, which puts the 7-day window far in the
                // past, so the SKU is not set active.
                long installTime = sh.getLong("install_time", 0L);
                boolean isTrialPeriod = installTime + 7 * DateUtils.DAY_IN_MILLIS > System.currentTimeMillis();
                if (isTrialPeriod) {
                    DbHandler.getInstance(mActivity).getSendingQueueDao().setActiveStateBySku("lemiweb.keyword.12month.unlimited.intro.v2", true);
                }
            }
        } catch (Exception e) {
            Logger.exception(TAG, "isValidFamiliarPurchase exception=" + e.getMessage(), e);
        }
    }

    /**
     * Keys are collected first and removed afterwards because removing from the map while
     * iterating its values view would throw ConcurrentModificationException.
     */
    public synchronized void clearByType(String type) {
        List<String> keysForRemove = new ArrayList<>();
        for (SkuDetails skuDetails : mSkuDetailsMap.values()) {
            if (skuDetails.getType().equals(type)) {
                keysForRemove.add(skuDetails.getSku());
            }
        }
        for (String key : keysForRemove) {
            mSkuDetailsMap.remove(key);
        }
    }

    public void destroy() {
        Logger.info(TAG, "destroy");
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    public SkuDetails getDetailsBySku(String sku) {
        // Performs the map lookup a second time, for logging only; the returned value comes from
        // the lookup below.
        Logger.debug(TAG, "getDetailsBySku sku=" + sku + " details=" + mSkuDetailsMap.get(sku));
        Logger.debug(TAG, "getDetailsBySku map " + mSkuDetailsMap + " size=" + mSkuDetailsMap.size());
        return mSkuDetailsMap.get(sku);
    }

    /**
     * Requests run in sequence: the subs request starts only after the inapp one finishes, and the
     * caller's listener is told only after both finish. If the manager is null, no request is made
     * and nothing is signalled.
     */
    public void initSkuDetails() {
        final List<String> skuInAppList = new ArrayList<>();
        final List<String> skuSubsList = new ArrayList<>();
        fillSkuByTypesLists(skuInAppList, skuSubsList);
        new StringBuilder().append("initSkuDetails skuInAppList=").append(skuInAppList)
                .append(" skuSubsList=").append(skuSubsList);
        if (mBillingManager != null) {
            mBillingManager.initSkuDetails(skuInAppList, "inapp", new AsyncProcessListener() {
                @Override
                public void onFinish() {
                    mBillingManager.initSkuDetails(skuSubsList, "subs", new AsyncProcessListener() {
                        @Override
                        public void onFinish() {
                            if (mBillingUpdatesListener != null) mBillingUpdatesListener.onBillingSkuDetailsReceived();
                        }
                    });
                }
            });
        }
    }

    public void initiateLisencePurchaseFlow(String skuId, String billingType) {
        Logger.info(TAG, "initiatePurchaseFlow");
        // The license flow clears the re-query flag, so a null purchase update after it does not
        // query again.
        needQueryAfterPurchase = false;
        if (mBillingManager != null) {
            mBillingManager.initiateLisencePurchaseFlow(skuId, billingType);
        }
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        Logger.info(TAG, "initiatePurchaseFlow");
        needQueryAfterPurchase = true;
        if (mBillingManager != null) {
            mBillingManager.initiatePurchaseFlow(skuId, billingType);
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        Logger.info(TAG, "onBillingClientSetupFinished");
        queryPurchases();
    }

    @Override
    public void onPurchaseCanceled(int responseCode, String debugMessage) {
        Logger.info(TAG, "onPurchaseCanceled");
        if (mBillingUpdatesListener != null) mBillingUpdatesListener.onPurchaseCanceled(responseCode, debugMessage);
    }

    @Override
    public void onPurchaseError(String message, int responseCode, String debugMessage) {
        Logger.info(TAG, "onPurchaseError");
        if (mBillingUpdatesListener != null) mBillingUpdatesListener.onPurchaseError(message, responseCode, debugMessage);
    }

    @Override
    public void onPurchaseFinishedSucessfully(String sku) {
        Logger.info(TAG, "onPurchaseFinishedSucessfully");
        if (mBillingUpdatesListener != null) {
            // The caller is handed the SKU mapped through getUsualSku, not the raw SKU that was
            // bought.
            String usualSKU = dbHandler.getSendingQueueDao().getUsualSku(sku);
            mBillingUpdatesListener.onPurchaseFinishedSucessfully(usualSKU);
        }
    }

    @Override
    public void onPurchaseOwened(final String str) {
        Logger.info(TAG, "onPurchaseOwened");
        if (mBillingUpdatesListener != null) mBillingUpdatesListener.onPurchaseOwened(str);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Logger.info(TAG, "onPurchasesUpdated");
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // Runs after each purchase is handled and is given the full list, including purchases
            // that were skipped as expired.
            setKeywordSuperSalePurchasedActiveState(purchases);
        } else if (needQueryAfterPurchase) {
            queryPurchases();
        }
    }

    @Override
    public void onQueryPurchasesFinished(PurchasesResult result) {
        if (result != null && result.getResponseCode() == 0) {
            Logger.debug(TAG, "Query inventory was successful. mPurchases.clear and update");
            // Clearing first makes the query result replace the stored purchases instead of adding
            // to them; a failed or null result leaves them as they were.
            mPurchases.clear();
            List<Purchase> list = result.getPurchasesList();
            onPurchasesUpdated(list);
        } else {
            new StringBuilder().append("Billing client was null or result code (")
                    .append(result != null ? String.valueOf(result.getResponseCode()) : "null")
                    .append(") was bad - quitting");
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, String skuType, List<SkuDetails> skuDetailsList) {
        Logger.info(TAG, "onSkuDetailsResponse");
        // The response code is not checked. All entries of the given type are dropped and the new
        // list is put in, so a null list just empties that type: with two stored subs entries and
        // a response holding one subs entry, one remains.
        clearByType(skuType);
        putNewSkuDetails(skuDetailsList);
    }

    public synchronized void putNewSkuDetails(List<SkuDetails> skuDetails) {
        if (skuDetails != null) {
            for (int i = 0; i < skuDetails.size(); i++) {
                SkuDetails skuDetailsItem = skuDetails.get(i);
                // When a list repeats a SKU, the later entry overwrites the earlier one.
                mSkuDetailsMap.put(skuDetailsItem.getSku(), skuDetailsItem);
            }
        }
    }

    public void queryPurchases() {
        Logger.info(TAG, "queryPurchases");
        needQueryAfterPurchase = false;
        if (mBillingManager != null) {
            mBillingManager.queryPurchases();
        }
    }

    @Override
    public void onBillingSkuDetailsReceived() {
        Logger.info(TAG, "onBillingSkuDetailsReceived");
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        Logger.info(TAG, "onConsumeFinished");
    }

}
