/*
 * Purchase details nested in a licence check reply; SerializedName maps the JSON's snake_case keys
 * onto these camelCase fields, all nullable.
 */
package com.zalneren.callsautoresponder.http

import com.google.gson.annotations.SerializedName

data class PurchaseData(
    @SerializedName("expire_date")
    val expireDate: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("product_id")
    val productId: Int?,
    @SerializedName("product")
    val product: String?,
    @SerializedName("error")
    val error: String?
)
