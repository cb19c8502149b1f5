/*
 * Runs a background job that asks a web server for the serial keys tied to the stored activation
 * user and device, checks each key's validity and expiry with one more request per key, and hands
 * the SKUs of the keys that pass to PurchaseHandlerIntentService. queryWebSubscriptions enqueues
 * an ACTION_QUERY intent, and onHandleWork sends it on to queryPurchasesOnServer. That method's
 * success callback fills serialKeys, sets lisenceRequestCount to the number of keys and sends one
 * license check per key. Every check callback ends in handlePurchases, which counts down and
 * forwards the remaining keys once the count reaches zero. For example, with three keys of which
 * one has expired, the third callback brings the count to zero and two SKUs are forwarded.
 */
package com.zalneren.callsautoresponder.billing

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.billing.model.SettingsHandler
import com.zalneren.callsautoresponder.http.CheckLicenceResponseData
import com.zalneren.callsautoresponder.http.GsonRequest
import com.zalneren.callsautoresponder.http.HttpRequestHandler
import com.zalneren.callsautoresponder.http.KeywordQueryResponseData
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService
import com.zalneren.web.keywordsmsautoreply.R
import logging.Logger
import java.util.ArrayList
import java.util.Collections

class BillingJobService : JobIntentService() {
    /**
     * Number of license checks still outstanding: it is set from the query response and lowered by
     * one in every check callback.
     */
    var lisenceRequestCount = 0
    lateinit var mContext: Context
    lateinit var settingsHandler: SettingsHandler
    /**
     * Keys collected from the query response; the code adds and removes them only inside
     * synchronized blocks on this list.
     */
    var serialKeys = Collections.synchronizedList(ArrayList<String>())


    override fun onCreate() {
        super.onCreate()
        // mContext and settingsHandler are lateinit, so work must not run before onCreate has
        // assigned them.
        mContext = applicationContext
        settingsHandler = SettingsHandler.getInstance(mContext)
    }

    override fun onHandleWork(intent: Intent) {
        val action = intent.action
        Logger.info(TAG, "onHandleWork action $action")
        if (ACTION_QUERY == action) {
            queryPurchasesOnServer()
        }

    }

    private fun queryPurchasesOnServer() {

        val httpRequestHandler = HttpRequestHandler.getInstance(mContext)
        val queryUrl = mContext.resources.getString(R.string.keyword_query_url);
        val userName = settingsHandler.getString("activation_user", "");
        val deviceId = settingsHandler.getString("device_uuid", "");
        // The template's first %s is replaced by the user name and the next by the device id, in
        // that order.
        val request = queryUrl.replaceFirst("%s", userName).replaceFirst("%s", deviceId)
        Logger.debug(TAG, "queryPurchasesOnServer request: $request")
        val subscriptionsQueryRequest: GsonRequest<KeywordQueryResponseData> = GsonRequest<KeywordQueryResponseData>(
            request,
            KeywordQueryResponseData::class.java,
            null,
            { response ->
                Logger.debug(TAG, "response ${response?.resultCode} message ${response?.resultDescription}")
                // Only OK (0) or UPDATED (1) is taken as success; a null response or any other
                // code is only logged.
                if (response != null && (BillingResponseCode.OK.equals(response.resultCode)
                    || BillingResponseCode.UPDATED.equals(response.resultCode))
                ) {
                    synchronized(serialKeys) {
                        serialKeys.addAll(response.serialKeys)
                    }
                    // The count is set before any check is sent, so that the countdown in
                    // handlePurchases reaches zero only after the last check has answered.
                    lisenceRequestCount = response.serialKeys.size
                    if (lisenceRequestCount > 0) {
                        val userEmail = settingsHandler.getString("activation_user", "")
                        for (key: String in response.serialKeys) {
                            checkLicenseValidAndExpiration(httpRequestHandler, userEmail, key)
                        }
                    } else {
                        // With no keys, no check runs and handlePurchases is never called, so the
                        // empty list is forwarded here directly.
                        PurchaseHandlerIntentService.enqueuePurchases(mContext, response.serialKeys)
                    }
                } else {
                    Logger.error(TAG, "queryPurchasesOnServer error: ${response?.resultCode} ${response?.resultDescription}")
                }
            },
            { error ->
                Logger.error(TAG, "queryPurchasesOnServer network error : " + error.message)
            })

        httpRequestHandler.sendGetRequest(
            subscriptionsQueryRequest,
            "query_keywords_serial_keys_subscriptions"
        )

    }

    private fun checkLicenseValidAndExpiration(
        httpRequestHandler: HttpRequestHandler,
        userEmail: String,
        serialKey: String
    ) {
        // The template is filled in order with the email, the key, and the product id taken from
        // the key's text before its first dash.
        var request: String = mContext.resources.getString(R.string.check_lisence_url)
            .replaceFirst("%s", userEmail)
            .replaceFirst("%s", serialKey).replaceFirst("%s", BillingUtils.getProductIdFromLicencePrefix(serialKey))
        Logger.debug(TAG, "#### checkLicenseValidAndExpiration: $request");
        httpRequestHandler.sendGetRequest(
            GsonRequest<CheckLicenceResponseData>(
                request,
                CheckLicenceResponseData::class.java,
                null,
                { licenseData ->
                    if (licenseData != null && licenseData.success != null) {
                        val timestamp =
                            BillingUtils.dateStringToTimestamp(licenseData.data?.expireDate)
                        // The key is dropped if the server reports failure or the expiry date lies
                        // in the past; an expiry date that cannot be parsed yields 0, so such a
                        // key is kept.
                        if (!licenseData.success || (timestamp > 0 && timestamp < System.currentTimeMillis())) {
                            synchronized(serialKeys) {
                                serialKeys.remove(serialKey)
                            }
                        }
                        // Every path (valid data, missing data, network error) calls
                        // handlePurchases exactly once, so each key counts down the counter once.
                        handlePurchases()
                    } else {
                        handlePurchases()
                    }
                },
                { e ->
                    handlePurchases()
                }), "check_license_valid_and_expiration"
        )
    }

    /**
     * The last callback to finish forwards the surviving keys, converted to SKUs, to
     * PurchaseHandlerIntentService.
     */
    private fun handlePurchases() {
        lisenceRequestCount--
        if (lisenceRequestCount == 0) {
            PurchaseHandlerIntentService.enqueuePurchases(
                mContext,
                getSkuArray(serialKeys)
            )
        }
    }

    /**
     * An element is null wherever extractSku finds no text between the key's first two dashes.
     */
    private fun getSkuArray(list: List<String>): Array<String?> {
        var skuArray = arrayOfNulls<String>(list.size)
        for (i in 0 until list.size) {
            skuArray[i] = BillingUtils.extractSku(list[i])
        }
        return skuArray
    }

    companion object {
        const val TAG = "BillingJobService"
        private const val JOB_ID = 1010
        private const val ACTION_QUERY = "query_action"
        /**
         * Entry point for callers: all work is enqueued under JOB_ID with ACTION_QUERY, the only
         * action onHandleWork acts on.
         */
        fun queryWebSubscriptions(context: Context) {
            Logger.info(TAG, "queryWebSubscriptions")
            val work = Intent()
            work.setAction(ACTION_QUERY)
            enqueueWork(context, BillingJobService::class.java, JOB_ID, work)
        }
    }



}
