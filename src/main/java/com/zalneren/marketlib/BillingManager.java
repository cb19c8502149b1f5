package com.zalneren.marketlib;

import java.util.List;

/**
 * A billing back end. Implementations are created by reflection (BillingHandler) through a
 * (Context, BillingUpdatesListener) constructor and report to that listener.
 */
public interface BillingManager {

    void destroy();

    /** billingType is "inapp" or "subs"; the listener hears when the details are loaded. */
    void initSkuDetails(List<String> skuList, String billingType, AsyncProcessListener listener);

    void initiateLisencePurchaseFlow(String email, String licenceKey);

    void initiatePurchaseFlow(String skuId, String billingType);

    void acknowledgePurchase(Purchase purchase, AcknowledgeListener listener);

    void queryPurchases();

    interface AcknowledgeListener {
        void onAcknowledgePurchaseResponse(int responseCode, String debugMessage);
    }
}
