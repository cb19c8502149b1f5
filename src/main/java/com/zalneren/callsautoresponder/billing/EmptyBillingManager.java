/*
 * Implements BillingManager with methods that do nothing, so no purchase, query or SKU request
 * takes place. Listeners passed to initSkuDetails or acknowledgePurchase are never called back.
 */
package com.zalneren.callsautoresponder.billing;

import android.content.Context;

import com.zalneren.marketlib.AsyncProcessListener;
import com.zalneren.marketlib.BillingManager;
import com.zalneren.marketlib.BillingUpdatesListener;
import com.zalneren.marketlib.Purchase;

import java.util.List;

public class EmptyBillingManager implements BillingManager {

    public EmptyBillingManager(Context context) {
    }

    /**
     * Matches the (Context, BillingUpdatesListener) signature that BillingHandler looks up by
     * reflection; the listener is ignored.
     */
    public EmptyBillingManager(Context context, BillingUpdatesListener billingUpdateListener) {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void initSkuDetails(List<String> skuList, String billingType, AsyncProcessListener listener) {

    }

    @Override
    public void initiateLisencePurchaseFlow(String skuId, String billingType) {

    }

    @Override
    public void initiatePurchaseFlow(String skuId, String billingType) {

    }

    @Override
    public void acknowledgePurchase(Purchase purchase, AcknowledgeListener listener) {

    }

    @Override
    public void queryPurchases() {

    }
}
