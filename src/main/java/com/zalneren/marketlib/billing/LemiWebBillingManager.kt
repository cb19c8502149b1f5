/*
 * Implements BillingManager with license codes checked against a web backend instead of store
 * purchases. Construction loads or creates a persisted device UUID and calls queryPurchases().
 * That call starts the web subscription job only if it is not already marked in progress and four
 * minutes have passed or the result DAO reports a query due. initiateLisencePurchaseFlow() checks
 * an email and license code over HTTP, stores the expiration for the derived SKU, schedules
 * alarms, then registers the activation with the device UUID and reports the outcome to the
 * optional listener. The in-progress flag is set by queryPurchases() and cleared by every
 * license-check callback.
 */
package com.zalneren.marketlib.billing

import android.content.Context
import com.android.volley.VolleyError
import com.zalneren.callsautoresponder.billing.BillingJobService
import com.zalneren.callsautoresponder.billing.BillingResponseCode
import com.zalneren.callsautoresponder.billing.BillingUtils
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver
import com.zalneren.callsautoresponder.http.ActivationResponseData
import com.zalneren.callsautoresponder.http.CheckLicenceResponseData
import com.zalneren.callsautoresponder.http.GsonRequest
import com.zalneren.callsautoresponder.http.HttpRequestHandler
import com.zalneren.marketlib.AsyncProcessListener
import com.zalneren.marketlib.BillingManager
import com.zalneren.marketlib.BillingUpdatesListener
import com.zalneren.marketlib.Purchase
import com.zalneren.web.keywordsmsautoreply.R
import logging.Logger
import java.net.URLEncoder
import java.util.Date
import java.util.UUID
import app.billing.model.SettingsHandler
import app.db.DbHandler

class LemiWebBillingManager(val mContext: Context, val mBillingUpdatesListener: BillingUpdatesListener?) :
    BillingManager {
    /**
     * While true, queryPurchases() does nothing.
     */
    var isQueryRequestInTheProcess = false
    var settingsHandler: SettingsHandler? = null
    var httpRequestHandler: HttpRequestHandler? = null
    /**
     * Generated once per install and persisted under "device_uuid"; it is the third value inserted
     * into the activation URL.
     */
    var deviceUUID: String? = null
    /**
     * Cached copy of "sku_refresh_time"; isQueryTime() reloads it from settings before each
     * comparison.
     */
    var lastRefreshTime: Long = 0

    init {
        settingsHandler = SettingsHandler.getInstance(mContext)
        httpRequestHandler = HttpRequestHandler.getInstance(mContext)
        deviceUUID = settingsHandler!!.getString("device_uuid", null)
        lastRefreshTime = settingsHandler!!.getLong("sku_refresh_time", 0)
        if (deviceUUID == null) {
            deviceUUID = UUID.randomUUID().toString()
            settingsHandler!!.saveString("device_uuid", deviceUUID, true)
        }
        // Called last so that the handlers and the UUID are set before the first query check.
        queryPurchases()
    }

    @Synchronized
    private fun isQueryTime(current: Long): Boolean {
        lastRefreshTime = SettingsHandler.getInstance(mContext).getLong("sku_refresh_time", 0)
        val result = lastRefreshTime + BillingData.QUERY_TIME_DIFF <= current
        Logger.debug(TAG, "isQueryTime " + Date(lastRefreshTime) + " " + result)
        return result
    }

    /**
     * Fills the three "%s" placeholders of the save-license URL in order: URL-encoded email,
     * URL-encoded license code, then the unencoded device UUID. It reports through
     * listener.onFinish on both the success and the error path.
     */
    private fun sendSaveActivationRequest(
        userEmail: String, lisenceCode: String, listener: RequestListener,
    ) {
        val url0 = mContext.resources.getString(R.string.save_license_url)
        val url1 = url0.replaceFirst("%s", URLEncoder.encode(userEmail, "UTF-8"))
        val url2 = url1.replaceFirst("%s", URLEncoder.encode(lisenceCode, "UTF-8"))
        val url3 = url2.replaceFirst("%s", deviceUUID!!)

        Logger.debug(TAG, "sendSaveActivationRequest")
        httpRequestHandler!!.sendGetRequest(
            GsonRequest(url3,
                ActivationResponseData::class.java,
                null,
                { response: ActivationResponseData? ->
                    response as ActivationResponseData

                    Logger.debug(TAG, "save Activationresponse: $response")
                    // A missing result code becomes GENERAL_ERROR and a missing description
                    // becomes an empty string.
                    listener.onFinish(
                        response.resultCode ?: BillingResponseCode.GENERAL_ERROR,
                        response.resultDescription ?: "")
                },
                { error: VolleyError? ->
                    error as VolleyError

                    Logger.debug(TAG, "sendSaveActivationRequest error: $error")
                    // Transport failures always map to NETWORK_ERROR, whatever the HTTP status.
                    listener.onFinish(BillingResponseCode.NETWORK_ERROR,
                        error.message ?: "")
                }), "activate"
        )
    }


    /**
     * Looks up the billing row for the SKU. If one exists, it saves the new expiration, uses the
     * DAO's returned value as the alarm request code and schedules the keyword query alarm at the
     * expiration time. Returns whether a row was found.
     */
    private fun storePurchaseData(sku: String?, expirationTime: Long): Boolean {
        Logger.error(TAG, "savePurchaseToDB $sku")
        val dbHandler = DbHandler.getInstance(mContext)

        val billingData = dbHandler.sendingQueueDao.getBySku(
            sku
        )
        if (billingData != null) {
            Logger.error(
                TAG,
                "Billing data found for $sku expirationTime $expirationTime"
            )
            val id = billingData.billingId

            val alarmRequestCode =
                dbHandler.resultDao.updateExpiration(id, expirationTime).toInt()
            UpdateReceiver.setKeywordQueryAlarm(mContext, expirationTime, alarmRequestCode)
            return true
        } else {
            Logger.error(TAG, "$sku don't exist")
            return false
        }
    }

    /**
     * Drops both handler references. The license check then skips its send through the safe call,
     * while paths that use !! need these to be non-null.
     */
    override fun destroy() {
        settingsHandler = null
        httpRequestHandler = null
    }

    override fun initSkuDetails(
        skuList: List<String>?, skuType: String?, listener: AsyncProcessListener?,
    ) {

    }

    /**
     * Both arguments must be non-null, otherwise the call only logs. The URL placeholders are
     * filled with the encoded email, the encoded code and the product id derived from the license
     * code's prefix.
     */
    override fun initiateLisencePurchaseFlow(userEmail: String?, lisenceCode: String?) {
        Logger.debug(TAG, "initiateLisencePurchaseFlow")
        if (userEmail != null && lisenceCode != null) {
            val url0 = mContext.getResources().getString(R.string.check_lisence_url)
            val url1 = url0.replaceFirst("%s", URLEncoder.encode(userEmail, "UTF-8"))
            val url2 = url1.replaceFirst("%s", URLEncoder.encode(lisenceCode, "UTF-8"))
            val url = url2.replaceFirst("%s",
                BillingUtils.getProductIdFromLicencePrefix(lisenceCode))

            Logger.debug(TAG, "#### checkLisenceUrl")

            val loginRequest =
                GsonRequest(url,
                    CheckLicenceResponseData::class.java,
                    null,
                    { response: CheckLicenceResponseData? ->
                        var expirationTime: Long
                        // A response missing either success or data is reported as
                        // INTERNAL_SERVER_ERROR with no description.
                        if (response!!.success != null && response.data != null) {
                            Logger.debug(TAG, "response ")
                            if (response.success == true) {
                                // The SKU comes from the license code itself, not from the server
                                // response.
                                val sku = BillingUtils.extractSku(lisenceCode)
                                expirationTime =
                                    BillingUtils.dateStringToTimestamp(
                                        response.data.expireDate
                                    )
                                // The activation user is saved before the expiry check, so it is
                                // stored even when the license turns out to be expired.
                                settingsHandler!!.saveString(
                                    "activation_user",
                                    userEmail, true
                                )

                                // Only an expiration later than the current time is accepted. For
                                // example, an expireDate that parses to a moment already past goes
                                // to ITEM_EXPIRED_ERROR with the server's error text.
                                if (expirationTime > System.currentTimeMillis()) {
                                    // The Boolean result is not checked, so the expiration alarm
                                    // and the activation request go ahead even when no row exists
                                    // for the SKU.
                                    storePurchaseData(sku, expirationTime)
                                    UpdateReceiver.setKeywordExpirationAlarm(
                                        mContext, expirationTime
                                    )

                                    sendSaveActivationRequest(userEmail,
                                        lisenceCode,
                                        object : RequestListener {
                                            override fun onFinish(
                                                resultCode: Int, description: String,
                                            ) {
                                                // Both OK and UPDATED count as a successful
                                                // activation.
                                                if (((resultCode == BillingResponseCode.OK) || (resultCode == BillingResponseCode.UPDATED))) {
                                                    if (mBillingUpdatesListener != null) {
                                                        mBillingUpdatesListener.onPurchaseFinishedSucessfully(
                                                            sku)
                                                    }
                                                } else {
                                                    if (mBillingUpdatesListener != null) {
                                                        mBillingUpdatesListener.onPurchaseError(
                                                            sku,
                                                            resultCode,
                                                            description)
                                                    }
                                                }
                                            }
                                        })
                                } else {
                                    if (mBillingUpdatesListener != null) {
                                        mBillingUpdatesListener.onPurchaseError(
                                            sku,
                                            BillingResponseCode.ITEM_EXPIRED_ERROR,
                                            response.data.error)
                                    }
                                }
                            } else {
                                // success == false reports ITEM_UNAVAILABLE_ERROR with an empty
                                // SKU and the server's error text.
                                if (mBillingUpdatesListener != null) {
                                    mBillingUpdatesListener.onPurchaseError("",
                                        BillingResponseCode.ITEM_UNAVAILABLE_ERROR,
                                        response.data.error)
                                }
                            }
                            // Cleared once a response arrives with both success and data present,
                            // whichever branch it took.
                            isQueryRequestInTheProcess = false
                        } else {
                            Logger.debug(TAG, "query subscriptions internal server error")
                            isQueryRequestInTheProcess = false
                            if (mBillingUpdatesListener != null) {
                                mBillingUpdatesListener.onPurchaseError("",
                                    BillingResponseCode.INTERNAL_SERVER_ERROR, null)
                            }
                        }
                    }
                ) { error ->
                    Logger.debug(TAG,
                        "query subscriptions error network statusCode " + error.networkResponse?.statusCode)
                    // Network failures clear the flag too, so a later queryPurchases() call can
                    // run again.
                    isQueryRequestInTheProcess = false
                    if (mBillingUpdatesListener != null) {
                        mBillingUpdatesListener.onPurchaseError("",
                            BillingResponseCode.NETWORK_ERROR, null)
                    }
                }

            // The safe call skips the request after destroy(), and then no listener callback
            // fires.
            httpRequestHandler?.sendGetRequest(loginRequest, "query")
        } else {
            Logger.debug(TAG, "Break purchase flow. userEmail=" + userEmail + " or lisenceCode=" + lisenceCode + " is NULL.")
        }
    }

    override fun initiatePurchaseFlow(sku: String?, oldSkus: String?) {
        // not implemented
    }

    override fun acknowledgePurchase(
        purchase: Purchase?, listener: BillingManager.AcknowledgeListener?,
    ) {
        // not implemented
    }

    /**
     * isQueryTime() is checked first, and the DAO is asked only when four minutes have not yet
     * passed. The refresh time is saved before the job starts, so repeated calls within the next
     * 240,000 ms are skipped unless the DAO reports a query due.
     */
    override fun queryPurchases() {
        val now = System.currentTimeMillis()
        Logger.debug(TAG, "queryPurchases")
        if (!isQueryRequestInTheProcess && (isQueryTime(now) || DbHandler.getInstance(
                mContext
            ).resultDao.isQueryDue(now))
        ) {
            isQueryRequestInTheProcess = true
            SettingsHandler.getInstance(mContext)
                .saveLong("sku_refresh_time", now, true)
            // Schedules the next check 240,000 ms from now with request code 0.
            UpdateReceiver.setKeywordQueryAlarm(
                mContext,
                now + BillingData.QUERY_TIME_DIFF,
                0
            )
            BillingJobService.queryWebSubscriptions(mContext)
        }
    }

    /**
     * Callback for sendSaveActivationRequest; it receives the backend result code and description,
     * or NETWORK_ERROR and the error message.
     */
    interface RequestListener {
        fun onFinish(resultCode: Int, resultDescription: String)
    }

    companion object {
        private const val TAG = "LemiWebBillingManager"
    }
}
