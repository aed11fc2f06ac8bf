// Stand-in for Google Play Billing's BillingClient and its suspend extensions
// (com.android.billingclient.api), which no registry here serves. There is no store behind it: it
// answers unpaid, with no products, purchases or history but what a test's own call puts into
// BillingClient.Store, and querying, consuming and acknowledging act on those.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Here enablePendingPurchases sets nothing and build accepts a missing listener, whereas
         * Play Billing's build throws IllegalArgumentException if either is missing.
         */
        fun build() = BillingClient(listener)
    }

    /**
     * What the store holds for this process. Empty until a test's own call puts something in.
     */
    object Store {
        internal val products = mutableMapOf<String, SkuDetails>()
        internal val purchases = mutableMapOf<String, MutableList<Purchase>>()
        internal val consumed = mutableSetOf<String>()
        internal val acknowledged = mutableSetOf<String>()

        @Synchronized
        fun addProduct(details: SkuDetails) {
            products[details.sku] = details
        }

        @Synchronized
        fun addPurchase(skuType: String, purchase: Purchase) {
            purchases.getOrPut(skuType) { mutableListOf() }.add(purchase)
        }

        @Synchronized
        fun isAcknowledged(purchaseToken: String) = purchaseToken in acknowledged

        @Synchronized
        fun clear() {
            products.clear()
            purchases.clear()
            consumed.clear()
            acknowledged.clear()
        }
    }

    @Volatile
    var isReady: Boolean = false
        private set

    /**
     * Like the store's service, the setup result comes later on the main thread, never inside
     * this call.
     */
    fun startConnection(listener: BillingClientStateListener) {
        // Setup here always succeeds with OK, because no Play service is contacted; the real
        // client can report failures such as BILLING_UNAVAILABLE.
        Handler(Looper.getMainLooper()).post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Launches the flow for a listed product. No payment can be made here, so the purchase
     * listener then hears that the user cancelled.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val sku = params.skuDetails?.sku
        if (synchronized(Store) { sku !in Store.products }) {
            return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product $sku")
        }
        activity.runOnUiThread {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: (BillingResult, String) -> Unit) {
        val result = consume(params.purchaseToken)
        Handler(Looper.getMainLooper()).post { listener(result, params.purchaseToken) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
        val result = acknowledge(params.purchaseToken)
        Handler(Looper.getMainLooper()).post { listener(result) }
    }

    internal fun queryDetails(params: SkuDetailsParams): SkuDetailsResult {
        if (!isReady) return SkuDetailsResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val found = synchronized(Store) {
            params.skusList.mapNotNull { Store.products[it] }.filter { it.type == params.skuType }
        }
        return SkuDetailsResult(BillingResult(BillingResponseCode.OK), found)
    }

    internal fun queryHistory(skuType: String): PurchaseHistoryResult {
        if (!isReady) return PurchaseHistoryResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val records = synchronized(Store) {
            Store.purchases[skuType].orEmpty().map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        }
        return PurchaseHistoryResult(BillingResult(BillingResponseCode.OK), records)
    }

    /** A purchase is consumed once; after that the user no longer owns it. */
    internal fun consume(purchaseToken: String): BillingResult = owned(purchaseToken) {
        Store.consumed.add(purchaseToken)
    }

    internal fun acknowledge(purchaseToken: String): BillingResult = owned(purchaseToken) {
        Store.acknowledged.add(purchaseToken)
    }

    private fun owned(purchaseToken: String, action: () -> Unit): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        return synchronized(Store) {
            val owns = purchaseToken !in Store.consumed &&
                    Store.purchases.values.any { list -> list.any { it.purchaseToken == purchaseToken } }
            if (!owns) BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: $purchaseToken")
            else BillingResult(BillingResponseCode.OK).also { action() }
        }
    }

    companion object {
        /**
         * The context is ignored here, whereas Play Billing's client uses it to bind to the Play
         * Store service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/**
 * These suspend extensions answer at once from the Store, whereas Play Billing's versions wait for
 * the service's asynchronous answer.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = queryDetails(params)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult = queryHistory(skuType)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    ConsumeResult(consume(params.purchaseToken), params.purchaseToken)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    acknowledge(params.purchaseToken)
