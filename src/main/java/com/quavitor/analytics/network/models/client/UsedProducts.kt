package com.quavitor.analytics.network.models.client

import com.google.gson.annotations.SerializedName

/**
 * Represents the details of products grouped by store.
 *
 * @property apple The list of product IDs from Apple App Store.
 * @property google The list of product IDs from Google Play.
 * @property stripe The list of product IDs from Stripe.
 */
data class UsedProducts (
    /**
     * The list of product IDs from Apple App Store.
     */
    @SerializedName("apple_app_store")
    val apple: List<String> = emptyList(),

    /**
     * The list of product IDs from Google Play.
     */
    @SerializedName("google_play")
    val google: List<String> = emptyList(),

    /**
     * The list of product IDs from Stripe.
     */
    @SerializedName("stripe")
    val stripe: List<String> = emptyList()
)
