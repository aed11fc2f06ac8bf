/*
 * Response shape holding a user's subscriptions and non-consumable products, read from the
 * "subscriptions" and "non_consumables" keys. It is open so that ReceiptResponse can add user
 * fields on top.
 */
package com.quavitor.analytics.network.models.response

import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription

open class PaymentsResponse(
    @SerializedName("subscriptions")
    val subscriptions: ReceiptSubscription<ProductDetail>,

    @SerializedName("non_consumables")
    val nonConsumables: ReceiptSubscription<OtterProduct>,
)
