package com.zalneren.callsautoresponder.http

import com.google.gson.annotations.SerializedName

/**
 * Maps the singular JSON key serialKey onto an array of keys. Every parameter has a default, so
 * Gson builds it through the no-arg constructor and a reply without serialKey keeps emptyArray().
 */
data class KeywordQueryResponseData(
    @SerializedName("resultCode")
    val resultCode: Int? = null,
    @SerializedName("resultDescription")
    val resultDescription: String? = null,
    @SerializedName("serialKey")
    val serialKeys: Array<String> = emptyArray()
)
