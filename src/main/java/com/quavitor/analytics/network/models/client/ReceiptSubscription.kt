package com.quavitor.analytics.network.models.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Represents a collection of `Receipt` information organized by platform (Apple App Store, Google Play, etc.).
 *
 * Note: Use either `ReceiptSubscription<OtterProduct>` or `ReceiptSubscription<ProductDetail>` for your subscription data
 * based on whether you need detailed expiration information.
 *
 * @property apple List of `OtterProduct` or `ProductDetail` items from the Apple App Store.
 * @property google List of `OtterProduct` or `ProductDetail` items from Google Play.
 * @property stripe List of `OtterProduct` or `ProductDetail` items from Stripe.
 * @property payPal List of `OtterProduct` or `ProductDetail` items from PayPal.
 */
data class ReceiptSubscription<T : OtterProduct>(

    /**
     * List of [OtterProduct] items from the Apple App Store.
     */
    @SerializedName("apple_app_store")
    val apple: List<T>,

    /**
     * List of [OtterProduct] items from Google Play.
     */
    @SerializedName("google_play")
    val google: List<T>,

    /**
     * List of [OtterProduct] items from Stripe.
     */
    @SerializedName("stripe")
    val stripe: List<T>?,

    /**
     * List of [OtterProduct] items from PayPal.
     */
    @SerializedName("paypal")
    val payPal: List<T>?

) {

    /**
     * Determines if the user has valid paid access, based on whether any receipts across stores are valid.
     */
    fun isPaidAccessAvailable(): Boolean {
        // A null stripe or payPal list counts as having no valid receipt, and empty lists give
        // false. Example: apple empty, google [valid=false], stripe null, payPal [valid=true]
        // gives true.
        return apple.any { it.valid } || google.any { it.valid } ||
                (stripe?.any { it.valid } ?: false) || (payPal?.any { it.valid } ?: false)
    }

    /**
     * Gson skips null fields by default, so a missing stripe or paypal list is left out of this
     * JSON.
     */
    override fun toString(): String {
        return "[ReceiptSubscription] Json: ${Gson().toJson(this)}"
    }

}
