package com.quavitor.analytics.network.models.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Represents a single product with its status and validity.
 */
class ProductDetail(

    product: String,

    valid: Boolean,

    /**
     * Represents the expiration date of the product
     */
    @SerializedName("expiration")
    val expiration: String,

    /**
     * Represents the status of the transaction
     */
    @SerializedName("status")
    private val _status: Int,

    /**
     * Represents whether the product is automatically renewing.
     */
    @SerializedName("renewing")
    val renewing: Boolean

) : OtterProduct(product = product, valid = valid) {

    /**
     * Parsed on every read, not at deserialization, so an unknown code only throws when status is
     * accessed.
     */
    val status: Status
        get() = Status.parse(_status)

    /**
     * Represents the transaction status
     */
    enum class Status(val value: Int) {
        REFUND(-1),
        TRIAL(0),
        PAID(1);

        companion object {
            /**
             * Accepts only -1, 0 and 1; any other code throws a plain Exception.
             */
            fun parse(value: Int): Status {
                return when (value) {
                    REFUND.value ->  REFUND
                    TRIAL.value ->  TRIAL
                    PAID.value -> PAID
                    else -> throw Exception("The transferred value does not refer to a known enumeration.")
                }
            }
        }

    }

    /**
     * The JSON shows the raw code under status.
     */
    override fun toString(): String {
        return "[ProductDetail] Json: ${Gson().toJson(this)}"
    }

}
