// Stand-in for the data classes of Google Play Billing (com.android.billingclient.api), which no
// registry here serves: only the members that the library calls, plus the JSON constructors by which
// a test or an app makes a purchase or a product.
package com.android.billingclient.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The code of a billing call and a word on it. */
class BillingResult(val responseCode: Int, val debugMessage: String = "")

/** A purchase as the store gives it: its JSON and what is read from it. */
class Purchase(val originalJson: String, val signature: String) {
    private val json: JsonObject = JsonParser.parseString(originalJson).asJsonObject

    val purchaseToken: String get() = json.get("purchaseToken")?.asString.orEmpty()
    val skus: List<String> get() = json.skus()
    /**
     * When the JSON has no acknowledged field, the purchase reads as unacknowledged here, while
     * the library's Purchase defaults that field to true.
     */
    val isAcknowledged: Boolean get() = json.get("acknowledged")?.asBoolean ?: false

    /** The store's JSON says 0 for purchased and 4 for pending. */
    val purchaseState: Int
        get() = when (json.get("purchaseState")?.asInt ?: 0) {
            // Only 0, or a missing value, gives PURCHASED here, and any other value but 4 gives
            // UNSPECIFIED_STATE, while the library's Purchase reads every value but 4 as
            // PURCHASED.
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

/** One entry of the purchase history. */
class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    val skus: List<String> = JsonParser.parseString(originalJson).asJsonObject.skus()
}

/** A product as the store lists it. */
class SkuDetails(val originalJson: String) {
    private val json: JsonObject = JsonParser.parseString(originalJson).asJsonObject

    val sku: String get() = json.get("productId").asString
    val type: String get() = json.get("type").asString
    val priceAmountMicros: Long get() = json.get("price_amount_micros").asLong
    val priceCurrencyCode: String get() = json.get("price_currency_code").asString
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus = emptyList<String>()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Builds the params of a call that names one purchase by its token. */
class PurchaseTokenBuilder<T> internal constructor(private val make: (String) -> T) {
    private var token = ""

    fun setPurchaseToken(token: String) = apply { this.token = token }
    /**
     * When no token was set, build goes on with an empty one, while the library's ConsumeParams
     * and AcknowledgePurchaseParams builders throw when no purchase token was set.
     */
    fun build() = make(token)
}

class ConsumeParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenBuilder(::ConsumeParams)
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenBuilder(::AcknowledgePurchaseParams)
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var details: SkuDetails? = null

        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The store's JSON names one product as productId, or several as productIds. */
private fun JsonObject.skus(): List<String> =
    getAsJsonArray("productIds")?.map { it.asString } ?: listOfNotNull(get("productId")?.asString)
