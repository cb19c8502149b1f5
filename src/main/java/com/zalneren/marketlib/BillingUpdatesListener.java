package com.zalneren.marketlib;

import java.util.List;

/**
 * Callbacks from a BillingManager.
 */
public interface BillingUpdatesListener {

    void onBillingClientSetupFinished();

    void onPurchaseCanceled(int responseCode, String debugMessage);

    void onPurchaseError(String sku, int responseCode, String debugMessage);

    void onPurchaseFinishedSucessfully(String sku);

    void onPurchaseOwened(String sku);

    void onPurchasesUpdated(List<Purchase> purchases);

    void onQueryPurchasesFinished(PurchasesResult result);

    void onSkuDetailsResponse(int responseCode, String skuType, List<SkuDetails> skuDetailsList);

    void onBillingSkuDetailsReceived();

    void onConsumeFinished(String purchaseToken, int result);
}
