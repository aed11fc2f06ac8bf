/*
 * Builds the request body that reports ad attribution. It combines the stored API key and
 * anonymous ID with the channel, campaign, ad group and keyword of an Ads attribution, and Gson
 * writes these under the listed keys.
 */
package com.quavitor.analytics.network.models.request

import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.core.models.Attribution
import com.quavitor.analytics.manager.StorageManager

class AttributionRequest(
    apiKey: String, anonymousUserID: String,
    @SerializedName("channel")
    val channel: String? = null,
    @SerializedName("campaign")
    val campaign: String? = null,
    @SerializedName("adgroup")
    val adgroup: String? = null,
    @SerializedName("keyword")
    val keyword: String? = null,
) : BaseRequest(apiKey, anonymousUserID) {
    companion object {
        internal fun <T> build(storage: StorageManager, attribution: T): AttributionRequest
                where T : Attribution {
            // Only Attribution.Ads is accepted and any other subtype throws ClassCastException.
            // The smart cast after this check is what lets the else branch read the ads fields.
            return if (attribution !is Attribution.Ads)
                throw ClassCastException()
            else {
                AttributionRequest(
                    storage.apiKey,
                    storage.anonymousUserID!!,
                    attribution.channel,
                    attribution.campaign,
                    attribution.adgroup,
                    attribution.keyword
                )
            }
        }
    }

}
