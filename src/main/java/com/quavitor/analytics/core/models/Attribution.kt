/*
 * Gson-serialized attribution, sealed to two kinds: ad attribution with a required channel plus
 * optional campaign, ad group and keyword, or client attribution with an optional notification.
 */
package com.quavitor.analytics.core.models

import com.google.gson.annotations.SerializedName

sealed class Attribution {
    data class Ads(
        @SerializedName("channel") val channel: String,
        @SerializedName("campaign") val campaign: String? = null,
        @SerializedName("adgroup") val adgroup: String? = null,
        @SerializedName("keyword") val keyword: String? = null
    ) : Attribution()

    data class Client(
        @SerializedName("notification") val notification: String? = null
    ) : Attribution()
}
