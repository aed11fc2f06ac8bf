/*
 * Response to a receipt submission. It carries user identifiers, start and access-expiry date
 * strings, and used products, and it inherits subscriptions and non-consumables from
 * PaymentsResponse.
 */
package com.quavitor.analytics.network.models.response

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription
import com.quavitor.analytics.network.models.client.UsedProducts

/**
 * subscriptions and nonConsumables are plain constructor parameters here, and their JSON keys come
 * from the fields declared in PaymentsResponse. Dates stay as raw strings because nothing here
 * parses them.
 */
class ReceiptResponse(
    @SerializedName("internal_user_id")
    val internalUserID: String,
    @SerializedName("external_user_id")
    val externalUserID: String?,
    @SerializedName("user_id")
    val userId: String?,
    @SerializedName("user_since")
    val userPaymentDate: String?,
    @SerializedName("access_valid_till")
    val userValidDate: String?,
    subscriptions: ReceiptSubscription<ProductDetail>,
    nonConsumables: ReceiptSubscription<OtterProduct>,
    @SerializedName("used_products")
    val usedProducts: UsedProducts
) : PaymentsResponse(subscriptions, nonConsumables) {

    /**
     * Each call creates a new Gson and writes the object with the same SerializedName keys,
     * including the inherited fields.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
