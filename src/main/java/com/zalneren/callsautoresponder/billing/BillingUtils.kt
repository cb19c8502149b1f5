/*
 * Provides helpers that turn license data from the web server into values the billing code uses:
 * expiry timestamps, SKUs and product ids.
 */
package com.zalneren.callsautoresponder.billing

import logging.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BillingUtils() {
    companion object {
        const val TAG = "BillingUtils"

        /**
         * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns epoch milliseconds. A null or malformed
         * date is caught and logged, and 0 is returned.
         */
        fun dateStringToTimestamp(date: String?): Long {
            val SRC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
            try {
                val sdf = SimpleDateFormat(SRC_DATE_FORMAT)
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                val aDate: Date? = sdf.parse(date)
                return aDate!!.getTime();
            } catch (e: java.lang.Exception) {
                Logger.error(TAG, "stringToDate " + date + " exception " + e.message)
            }
            return 0
        }

        /**
         * extract the sku from the web server license keys
         */
        fun extractSku(key: String?): String? {
            // Takes the text between the first and second dash, in lower case. For example,
            // "ABC-Pro-123" has dashes at 3 and 7, which gives "pro". The result is null when the
            // key is null, starts with a dash or has fewer than two dashes.
            if (key != null) {
                val startIndex = key.indexOf("-")
                val endIndex = key.indexOf("-", startIndex + 1)
                if (startIndex > 0 && endIndex > 0) {
                    return key.subSequence(startIndex + 1, endIndex).toString().lowercase(Locale.ROOT)
                }
            }
            return null
        }

        /**
         * Returns the text before the first dash, so "ABC-Pro-123" gives "ABC". The result is
         * empty for null, for a key with no dash or for a key that starts with one.
         */
        fun getProductIdFromLicencePrefix(key: String?): String {
            if (key != null) {
                val startIndex = key.indexOf("-")
                if (startIndex > 0) {
                    return key.subSequence(0, startIndex).toString()
                }
            }
                //default
            return ""
        }
    }
}
