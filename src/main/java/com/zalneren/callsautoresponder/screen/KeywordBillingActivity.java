/*
 * Provides shared purchase handling for screens that sell keyword plans. launchPurchase records
 * the chosen KeywordBillingData as the listener's pending item, then asks billingHandler to start
 * the purchase flow for its SKU. KeywordBillingListener receives the billing results: it shows the
 * finish-billing dialog on cancel, and after some updates, and clears the pending item once that
 * dialog has been handled. On success, on an owned purchase and on any purchase update, it calls
 * the subclass's refreshAfterPurchase on the UI thread.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.marketlib.Purchase;

import app.billing.model.AppConfig;
import app.billing.model.KeywordBillingData;

import logging.Logger;

import java.util.List;

public abstract class KeywordBillingActivity extends BaseActivity {

    @Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
        Logger.e("KeywordBillingActivity", "initialization");

		// BaseActivity.onCreate starts billing once the subclass has built its content.
		return false;

    }


    /**
     * Launches a billing flow for a particular billingData
     *
     */
    public void launchPurchase(KeywordBillingData billingData, String payload) {

        // A null item is logged, when debugging, and ignored, so no purchase flow starts.
        if (billingData == null) {
            if (Logger.debug) {
                Logger.e("KeywordBillingActivity", "runInAppBilling billingData is NULL");
            }
            return;
        }

        if (Logger.debug) {
			Logger.e("KeywordBillingActivity", "Launching purchase: " + billingData.toString());
		}

        // The pending item is stored before the flow starts, so the listener's callbacks know
        // which plan the result belongs to.
        billingListener.setPendingItem(billingData);
        billingHandler.initiatePurchaseFlow(billingData.getSku(), payload);

    }

    @Override
    protected BaseActivity.BillingListener createBillingListener() {
        return new KeywordBillingListener();
    }

    /**
     * Called on the UI thread after every successful, owned or updated purchase, so subclasses can
     * redraw what they sell.
     */
    protected abstract void refreshAfterPurchase();


    protected class KeywordBillingListener extends BaseActivity.BillingListener {

        /**
         * The purchase in progress from this screen; it is null after a cancel and after the
         * update dialog has been shown.
         */
        KeywordBillingData billingData;

        @Override
        public void setPendingItem(Object item) {
            // launchPurchase only ever passes a non-null KeywordBillingData here, which the cast
            // and the log call rely on.
            billingData = (KeywordBillingData) item;
            Logger.e("KeywordBillingActivity", "setBillingData " + billingData.toString());
        }

        @Override
        public void onPurchaseCanceled(int errorCode, String errorMessage) {

            Logger.e("KeywordBillingActivity", "onPurchaseCanceled errorCode=" + errorCode + " errorMessage=" + errorMessage);
            // Without a pending item, the dialog gets an empty name and is not shown. The message is
            // looked up by billing name: keyword plans share the keyword subscription one.
            showFinishBillingDialog(billingData == null ? "" : "keywordmarketingautoresponder", false);
            billingData = null;
        }

        @Override
        public void onPurchaseFinishedSucessfully(final String skuId) {
            Logger.e("KeywordBillingActivity", "onPurchaseFinishedSucessfully skuId=" + skuId);
            super.onPurchaseFinishedSucessfully(skuId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAfterPurchase();

                }
            });

        }

        @Override
        public void onPurchaseOwened(final String skuId) {
            Logger.e("KeywordBillingActivity", "onPurchaseOwened skuId=" + skuId);
            super.onPurchaseOwened(skuId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAfterPurchase();

                }
            });

        }

         @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Logger.e("KeywordBillingActivity", "onPurchasesUpdated _billingData=" + billingData+" "+purchases);
            super.onPurchasesUpdated(purchases);
            // The dialog appears only for a purchase started from this screen while affiliate
            // support is on; clearing billingData keeps it from showing again on later updates.
            if (billingData != null && AppConfig.isAffiliateSupported(appContext)) {
                showFinishBillingDialog("keywordmarketingautoresponder", true);
                billingData = null;
            }

            // Update UI to reflect new purchases
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAfterPurchase();

                }
            });
        }

    }

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
