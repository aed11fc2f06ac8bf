package com.quavitor.analytics.network.models.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Represents a subscription product
 */
open class OtterProduct(

    /**
     * Product ID
     */
    @SerializedName("product_id")
    val product: String,

    /**
     * Indicates whether the user has valid access to the product
     */
    @SerializedName("valid")
    val valid: Boolean

) {

    override fun toString(): String {
        return "[OtterProduct] Json: ${Gson().toJson(this)}"
    }

}
