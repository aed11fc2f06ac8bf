/*
 * Wraps a Google Play Billing client for analytics use: it connects, launches purchase flows,
 * consumes and acknowledges purchases, and rebuilds purchase history paired with product prices.
 * One client instance is held in a private field, and every operation reads it at call time. The
 * client is created and connected by startConnection, and its asynchronous events are forwarded to
 * optional lambda hooks. Operations come in suspending forms built on the library's coroutine
 * extensions, and consume and acknowledge also have callback forms. execHistories chains the two
 * history queries with SKU detail lookups to produce receipt and price pairs.
 */
package com.quavitor.analytics

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails
import com.quavitor.analytics.core.getPriceNumber
import com.quavitor.analytics.core.toBase64
import com.quavitor.analytics.network.models.client.StoreProductPrice

class OtterGoogleBilling(private val context: Context) : BillingClientStateListener,
    PurchasesUpdatedListener,
    SkuDetailsResponseListener {

    /**
     * Null until startConnection runs; every method that needs the client returns null, returns an
     * empty result or does nothing while it is null, and nothing here clears it after
     * endConnection.
     */
    private var billing: BillingClient? = null

    /**
     * Hooks that the listener overrides below forward to; an unset hook means that event is
     * dropped.
     */
    var onBillingServiceDisconnected: (() -> Unit)? = null
    var onBillingSetupFinished: ((BillingResult) -> Unit)? = null
    var onPurchasesUpdated: ((BillingResult, List<Purchase>?) -> Unit)? = null
    var onSkuDetailsResponse: ((BillingResult, List<SkuDetails>?) -> Unit)? = null

    /**
     * False before startConnection and whenever the held client reports it is not connected.
     */
    val isReady: Boolean
        get() {
            return billing?.isReady ?: false
        }

    data class PurchaseHistory(
        val receipt: String,
        val product: StoreProductPrice
    )

    /**
     * Each call builds a new client that uses this object as its purchase listener; the setup
     * outcome arrives later through onBillingSetupFinished, so callers wait for it or for isReady
     * before querying. Pending purchases are enabled, so purchases may arrive in PENDING state.
     */
    fun startConnection() {
        val billing = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        if (!billing.isReady) {
            billing.startConnection(this)
        }

        this.billing = billing
    }

    /**
     * Only a connected client is ended, and the field still holds it afterwards, so isReady then
     * reports that client's state.
     */
    fun endConnection() {
        val billing = this.billing
        if (billing?.isReady == true) {
            billing.endConnection()
        }
    }

    /**
     * Returns the launch result's response code, or null without a client; the purchase outcome
     * comes later through onPurchasesUpdated.
     */
    fun launchFlow(activity: Activity, skuDetails: SkuDetails): Int? {
        val billing = this.billing ?: return null
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        return billing.launchBillingFlow(activity, params)?.responseCode
    }

    /**
     * Subscriptions are handled first, then in-app purchases; each type uses one history query and
     * one detail query, and the result keeps that order.
     */
    suspend fun execHistories(): List<PurchaseHistory> {
        fun mapSkuDetail(details: SkuDetails) = StoreProductPrice(
            details.sku,
            details.getPriceNumber(),
            details.priceCurrencyCode
        )

        // Queries the details of the records' first SKUs and pairs each detail with its record's receipt
        suspend fun getDetails(list: List<PurchaseHistoryRecord>, type: String): List<PurchaseHistory> {
            // Only each record's first SKU is queried: for records [a] and [b, c] the query asks
            // for a and b, and each returned detail is matched to the first record whose SKUs
            // contain it.
            val skuList = list.map { it.skus.first() }
            val result = getDetailsResult(skuList, type)

            // A null result or null detail list yields no entries for this type.
            return result?.skuDetailsList?.map { details ->
                val purchased = list.firstOrNull { it.skus.contains(details.sku) }
                PurchaseHistory(
                    receipt = purchased?.originalJson!!.toBase64(),
                    product = mapSkuDetail(details)
                )
            } ?: emptyList()
        }

        val subs = getDetails(
            execHistorySubs()?.purchaseHistoryRecordList ?: emptyList(),
            BillingClient.SkuType.SUBS
        )
        val inApp = getDetails(
            execHistoryInApp()?.purchaseHistoryRecordList ?: emptyList(),
            BillingClient.SkuType.INAPP
        )

        return subs + inApp
    }

    suspend fun querySkuDetail(params: SkuDetailsParams): SkuDetailsResult? {
        val billing = this.billing ?: return null
        return billing.querySkuDetails(params)
    }

    /**
     * Returns null without a client, while the callback overload below then does nothing and never
     * calls block.
     */
    suspend fun consumePurchase(purchase: Purchase): ConsumeResult? {
        val billing = this.billing ?: return null

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        return billing.consumePurchase(params)
    }

    fun consumePurchase(purchase: Purchase, block: (BillingResult) -> Unit) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billing?.consumeAsync(params) { result, _ ->
            block(result)
        }
    }

    /**
     * Only a PURCHASED, not yet acknowledged purchase is sent; pending or already acknowledged
     * purchases and a missing client all return null.
     */
    suspend fun acknowledgePurchase(purchase: Purchase): BillingResult? {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val billing = this.billing ?: return null

            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            return billing.acknowledgePurchase(params)
        }
        return null
    }

    /**
     * Uses the same filter as the suspending version; when the purchase is skipped or there is no
     * client, block is never called.
     */
    fun acknowledgePurchase(purchase: Purchase, block: (BillingResult) -> Unit) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billing?.acknowledgePurchase(params, block)
        }
    }

    /**
     * Each listener override forwards to its matching hook, if one is set.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        onBillingSetupFinished?.invoke(billingResult)
    }

    override fun onBillingServiceDisconnected() {
        onBillingServiceDisconnected?.invoke()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        onPurchasesUpdated?.invoke(billingResult, purchases)
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        onSkuDetailsResponse?.invoke(billingResult, skuDetailsList)
    }

    /**
     * Builds a query for the given SKUs of one type, SUBS or INAPP, and routes it through
     * querySkuDetail, so it also returns null without a client.
     */
    suspend fun getDetailsResult(skuList: List<String>, type: String): SkuDetailsResult? {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(type)
            .build()

        return querySkuDetail(params)
    }

    /**
     * Both history queries return null without a client, and execHistories treats that as an empty
     * list.
     */
    suspend fun execHistorySubs(): PurchaseHistoryResult? {
        return billing?.queryPurchaseHistory(BillingClient.SkuType.SUBS)
    }

    suspend fun execHistoryInApp(): PurchaseHistoryResult? {
        return billing?.queryPurchaseHistory(BillingClient.SkuType.INAPP)
    }

}
