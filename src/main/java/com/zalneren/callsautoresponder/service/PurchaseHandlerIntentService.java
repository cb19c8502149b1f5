package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

import app.billing.model.KeywordBillingData;
import app.billing.model.MenuData;
import app.billing.model.AppConfig;

import app.db.DbHandler;
import app.db.MenuTable;

public class PurchaseHandlerIntentService extends IntentService {
    private Context appContext;

    public static void enqueuePurchases(Context context, String[] purchases) {
        Logger.debug("PurchaseHandlerIntentService", "handlePurchases skuList=" + purchases);
        Intent intent = new Intent(context, PurchaseHandlerIntentService.class);
        intent.putExtra("purchaseSkuList", purchases);
        intent.setAction("handlePurchases");
        context.startService(intent);
    }

    private void processPurchases(String[] purchases) {
        Logger.debug("PurchaseHandlerIntentService", "handlePurchases");
        DbHandler appDatabase = DbHandler.getInstance(appContext);
        MenuTable menuTable = appDatabase.getKeywordDao();
        ArrayList<MenuData> billingData = menuTable.getDynamicMenus();
        String[] purchaseSkus = purchases;
        if (billingData != null && !billingData.isEmpty()) {
            Logger.debug("PurchaseHandlerIntentService", "--##-- check main billing data billingData size=" + billingData.size());
            for (MenuData nextBilling : billingData) {
                applyPurchaseToChildren(purchaseSkus, menuTable, nextBilling);
            }
        }

        if (AppConfig.hasKeywords(appContext)) {
            Logger.debug("PurchaseHandlerIntentService", "--##-- check keywords billing data");
            ArrayList<KeywordBillingData> keywordBillings = appDatabase.getSendingQueueDao().getKeywordBillingData();
            ArrayList<KeywordBillingData> records = new ArrayList<>();
            for (KeywordBillingData keywordBillingData : keywordBillings) {
                boolean purchase = isSkuPurchased(purchaseSkus, keywordBillingData.getSku());
                Logger.debug("PurchaseHandlerIntentService", keywordBillingData.getSku() + " purchased " + purchase);

                keywordBillingData.setPurchased(purchase);
                records.add(keywordBillingData);
            }
            appDatabase.getResultDao().updateBillingData(records);
        }
        Logger.info("PurchaseHandlerIntentService", "Initial inventory query finished; enabling main UI.");
    }

    // True when the SKU of any parent feature of this menu item has been purchased.
    private boolean isPurchasedInParents(String[] purchases, MenuTable menuTable, MenuData nextBilling) {
        Logger.debug("PurchaseHandlerIntentService", "searchPurchaseInParentPurchases nextBilling=" + nextBilling.toString());

        ArrayList<String> features = DbHandler.getInstance(appContext).getRunDao().getParentFeatures(nextBilling.getAppFeature());
        try {
            for (String feature : features) {
                MenuData parentMenu = menuTable.getMenuByFeature(feature);
                if (parentMenu != null) {
                    String parentSku = parentMenu.getSku();
                    if (!TextUtils.isEmpty(parentSku)) {
                        for (String purchase : purchases) {
                            if (parentSku.equals(purchase)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("PurchaseHandlerIntentService", "searchPurchaseInParentPurchases Exception: " + ex.getMessage(), ex);
        }
        return false;
    }

    private void broadcastPurchaseFinished() {
        Intent sendIntent = new Intent("com.zalneren.service.purchase.finished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }

    private void applyPurchaseToChildren(String[] purchases, MenuTable menuTable, MenuData nextBilling) {
        List<MenuData> menuDataItems = nextBilling.getSubMenus();
        if (menuDataItems == null || menuDataItems.size() <= 0) {
            updatePurchaseData(purchases, menuTable, nextBilling);
        } else {
            for (MenuData menuData : menuDataItems) {
                updatePurchaseData(purchases, menuTable, menuData);
            }
        }
    }

    private void updatePurchaseData(String[] purchases, MenuTable menuTable, MenuData nextBilling) {
        Logger.debug("PurchaseHandlerIntentService", "updatePurshaseDataInDbAndConstants nextBilling=" + nextBilling.toString());
        boolean purchased = isSkuPurchased(purchases, nextBilling.getSku());
        boolean purchased2 = !purchased ? isPurchasedInParents(purchases, menuTable, nextBilling) : purchased;
        updateSinglePurchase(menuTable, nextBilling, purchased2);
    }

    private void updateSinglePurchase(MenuTable menuTable, MenuData menuData, boolean isPurchased) {
        Logger.debug("PurchaseHandlerIntentService", "updateSinglePurshaseInDbAndConstants menuData=" + menuData.toString() + " purshased=" + isPurchased);
        AppConfig.updateUiConst(appContext, menuData.getAppFeature(), isPurchased);
        menuTable.setMenuVisible(menuData.getRecordId(), !isPurchased);
    }

    protected boolean isSkuPurchased(String[] purchaseSkus, String sku) {
        if (purchaseSkus == null) {
            return false;
        }
        for (String nextPurchasedItemSKU : purchaseSkus) {
            if (nextPurchasedItemSKU.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    public PurchaseHandlerIntentService() {
        super("PurchaseHandlerIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        appContext = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Logger.debugEnabled) {
                Logger.debug("PurchaseHandlerIntentService", "onHandleIntent action=" + action);
            }
            if ("handlePurchases".equals(action)) {
                String[] purchaseSkuList = intent.getStringArrayExtra("purchaseSkuList");
                processPurchases(purchaseSkuList);
                CallsAutoresponderApplication.getInstance().setDbHandler(DbHandler.getInstance(appContext));
                broadcastPurchaseFinished();
            }
        }
    }
}
