/*
 * Gson target for an activation reply's result code and description, each possibly null.
 */
package com.zalneren.callsautoresponder.http

import com.google.gson.annotations.SerializedName

data class ActivationResponseData(

    @SerializedName("resultCode")
    val resultCode: Int?,
    @SerializedName("resultDescription")
    val resultDescription: String?
)
