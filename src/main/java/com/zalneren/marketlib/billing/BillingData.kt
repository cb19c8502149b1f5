/*
 * Holds the purchase query interval: 1000 * 60 * 4 = 240,000 ms, four minutes.
 */
package com.zalneren.marketlib.billing

object BillingData {
    const val QUERY_TIME_DIFF: Int = (1000 * 60 * 4).toInt()
}
