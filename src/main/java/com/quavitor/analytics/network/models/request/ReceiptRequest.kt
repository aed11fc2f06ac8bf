/*
 * Request body for sending purchase receipts: the BaseRequest identity fields plus the receipt
 * strings and optional product prices. build fills everything from StorageManager except the
 * receipts, which the caller supplies.
 */
package com.quavitor.analytics.network.models.request

import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.manager.StorageManager
import com.quavitor.analytics.network.models.client.StoreProductPrice

open class ReceiptRequest(
    apiKey: String,
    @SerializedName("receipt")
    val receipt: List<String>,
    anonymousUserID: String,
    externalUserID: String? = null,
    internalUserID: String? = null,
    @SerializedName("prices")
    val prices: List<StoreProductPrice>? = null
) : BaseRequest(apiKey, anonymousUserID, externalUserID, internalUserID) {

    companion object {
        /**
         * Prices come from storage.lastProducts and may be null. The anonymous ID must be set, or
         * !! throws.
         */
        internal fun build(storage: StorageManager, receipts: List<String>): ReceiptRequest {
            return ReceiptRequest(
                storage.apiKey,
                receipts,
                storage.anonymousUserID!!,
                storage.externalUserID,
                storage.internalUserID,
                storage.lastProducts,
            )
        }
    }
}
