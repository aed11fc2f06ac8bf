package com.quavitor.analytics.network.models.client

import com.google.gson.annotations.SerializedName

/**
 * Represents the price information of a product.
 */
data class StoreProductPrice(

    /**
     * The unique identifier of the product.
     */
    @SerializedName("product_id")
    val productId: String,

    /**
     * The price of the product.
     */
    @SerializedName("price")
    val price: Float,

    /**
     * The currency of the price.
     */
    @SerializedName("currency")
    val currency: String

)
