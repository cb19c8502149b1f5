/*
 * Gson target for a licence check reply, nesting the purchase details under data.
 */
package com.zalneren.callsautoresponder.http

import com.google.gson.annotations.SerializedName

data class CheckLicenceResponseData(
    @SerializedName("success")
    val success: Boolean?,
    @SerializedName("data")
    val data: PurchaseData?
)
