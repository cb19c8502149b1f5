package com.zalneren.callsautoresponder.http

import com.google.gson.annotations.SerializedName

/**
 * Maps the singular JSON key serialKey onto an array of keys.
 */
data class KeywordQueryResponseData(
    @SerializedName("resultCode")
    val resultCode: Int?,
    @SerializedName("resultDescription")
    val resultDescription: String?,
    @SerializedName("serialKey")
    val serialKeys: Array<String> = emptyArray()
)
