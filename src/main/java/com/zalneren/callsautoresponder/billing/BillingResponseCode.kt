/*
 * Holds the numeric result codes that server responses are compared against, kept in the companion
 * of an annotation class.
 */
package com.zalneren.callsautoresponder.billing

@Retention(AnnotationRetention.RUNTIME)
annotation class BillingResponseCode {
    companion object {

        /**
         * Success
         */
        var OK = 0

        /**
         * Success
         */
        var UPDATED = 1

        /**
         * Requested product is not available for purchase
         */
        var ITEM_UNAVAILABLE_ERROR = 4

        var DEVELOPER_ERROR = 5

        var INTERNAL_SERVER_ERROR = 6

        var ITEM_ALREADY_OWNED_ERROR = 7

        var ITEM_EXPIRED_ERROR = 9

        /**
         * The derived codes work out to 10 and 11 here, then 12 for GENERAL_ERROR and 14 for
         * NETWORK_ERROR.
         */
        var ITEM_CHANGE_OWNER_WARNING = ITEM_EXPIRED_ERROR + 1

        var ITEM_CHANGE_DEVICE_WARNING = ITEM_EXPIRED_ERROR + 2

        var GENERAL_ERROR = ITEM_CHANGE_DEVICE_WARNING + 1

        var NETWORK_ERROR = ITEM_CHANGE_DEVICE_WARNING + 3

    }
}
