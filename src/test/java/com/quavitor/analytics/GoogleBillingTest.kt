/*
 * Checks OtterGoogleBilling's wrappers over BillingClient: the connection, product details,
 * purchase histories, consume, acknowledge and the launch flow. BillingClient answers from the
 * process-wide BillingClient.Store, which emptyStore clears before every test, so each test adds
 * the products and purchases it needs. The connection setup is posted to the main looper, so
 * connect() waits until isReady turns true, and the tests expect null from calls made before that.
 * Callback overloads are awaited through MainThread.await and suspend overloads through
 * runBlocking.
 */
package com.quavitor.analytics

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.quavitor.analytics.network.models.client.StoreProductPrice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MainThread
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {

    /**
     * JUnit makes a new instance for every test, so the connection state never carries over
     * between tests.
     */
    private val billing = OtterGoogleBilling(RuntimeEnvironment.getApplication())

    @Before
    fun emptyStore() = BillingClient.Store.clear()

    @Test
    fun connectionForwardsTheSetupAndEnds() {
        assertFalse(billing.isReady)
        val setup = MainThread.await<BillingResult> { done ->
            billing.onBillingSetupFinished = done
            billing.startConnection()
        }
        assertEquals(BillingResponseCode.OK, setup.responseCode)
        assertTrue(billing.isReady)
        // endConnection turns isReady false at once, with no callback to wait for.
        billing.endConnection()
        assertFalse(billing.isReady)
    }

    @Test
    fun detailsAnswerTheListedProductsOfTheType() = runBlocking {
        // Before connect, getDetailsResult answers null rather than a failed result.
        assertNull(billing.getDetailsResult(listOf("premium"), BillingClient.SkuType.SUBS))
        connect()
        BillingClient.Store.addProduct(PREMIUM)
        BillingClient.Store.addProduct(COINS)
        // Of the three IDs, "coins" is dropped because it is inapp and "unknown" because the Store
        // does not list it, which leaves only premium.
        val found = billing.getDetailsResult(listOf("premium", "coins", "unknown"), BillingClient.SkuType.SUBS)
        assertEquals(listOf("premium"), found!!.skuDetailsList!!.map { it.sku })
    }

    @Test
    fun historiesPairEachReceiptWithItsPriceSubscriptionsFirst() = runBlocking {
        connect()
        // The products and purchases are added in-app first, yet the expected list puts the
        // subscription first, so that order must come from the wrapper.
        BillingClient.Store.addProduct(COINS)
        BillingClient.Store.addProduct(PREMIUM)
        BillingClient.Store.addPurchase(BillingClient.SkuType.INAPP, Purchase(COINS_PURCHASE, "s"))
        BillingClient.Store.addPurchase(BillingClient.SkuType.SUBS, Purchase(PREMIUM_PURCHASE, "s"))
        val histories = billing.execHistories()
        // Each history pairs the Base64 of the purchase JSON with the price from its product:
        // 4990000 micros in EUR becomes 4.99, and 1990000 in USD becomes 1.99.
        assertEquals(
            listOf(
                OtterGoogleBilling.PurchaseHistory(base64(PREMIUM_PURCHASE), StoreProductPrice("premium", 4.99f, "EUR")),
                OtterGoogleBilling.PurchaseHistory(base64(COINS_PURCHASE), StoreProductPrice("coins", 1.99f, "USD"))
            ),
            histories
        )
    }

    @Test
    fun consumeUsesUpAnOwnedPurchase() {
        val purchase = Purchase(COINS_PURCHASE, "s")
        connect()
        BillingClient.Store.addPurchase(BillingClient.SkuType.INAPP, purchase)
        // The first consume finds the token owned and answers OK; the Store then counts it as
        // consumed, so the second consume answers ITEM_NOT_OWNED.
        assertEquals(BillingResponseCode.OK, runBlocking { billing.consumePurchase(purchase) }!!.billingResult.responseCode)
        val again = MainThread.await<BillingResult> { done -> billing.consumePurchase(purchase, done) }
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, again.responseCode)
    }

    @Test
    fun acknowledgeOnlyPurchasedUnacknowledgedOnes() {
        val purchase = Purchase(COINS_PURCHASE, "s")
        connect()
        BillingClient.Store.addPurchase(BillingClient.SkuType.INAPP, purchase)
        assertEquals(BillingResponseCode.OK, runBlocking { billing.acknowledgePurchase(purchase) }!!.responseCode)
        assertTrue(BillingClient.Store.isAcknowledged("token-c"))
        // Acknowledging the same owned purchase a second time still answers OK.
        val answer = MainThread.await<BillingResult> { done -> billing.acknowledgePurchase(purchase, done) }
        assertEquals(BillingResponseCode.OK, answer.responseCode)

        // In Play's purchase JSON, purchaseState 4 is pending; the pending purchase and the one
        // already acknowledged both get null instead of a BillingResult.
        val pending = Purchase("""{"productId":"coins","purchaseToken":"token-p","purchaseState":4}""", "s")
        val acknowledged = Purchase("""{"productId":"coins","purchaseToken":"token-a","acknowledged":true}""", "s")
        assertNull(runBlocking { billing.acknowledgePurchase(pending) })
        assertNull(runBlocking { billing.acknowledgePurchase(acknowledged) })
    }

    @Test
    fun launchFlowForAListedProductForwardsTheOutcome() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a connection launchFlow answers null; once connected, a product the Store does
        // not list answers ITEM_UNAVAILABLE.
        assertNull(billing.launchFlow(activity, PREMIUM))
        connect()
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, billing.launchFlow(activity, PREMIUM))
        BillingClient.Store.addProduct(PREMIUM)
        val outcome = MainThread.await<BillingResult> { done ->
            billing.onPurchasesUpdated = { result, _ -> done(result) }
            assertEquals(BillingResponseCode.OK, billing.launchFlow(activity, PREMIUM))
        }
        assertEquals(BillingResponseCode.USER_CANCELED, outcome.responseCode)
    }

    private fun connect() {
        billing.startConnection()
        // startConnection does not report readiness within the call, so the test waits until
        // isReady is true.
        MainThread.runUntil { billing.isReady }
    }

    private fun base64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    private companion object {
        // price_amount_micros counts millionths of the currency unit, so 4990000 is 4.99.
        val PREMIUM = SkuDetails("""{"productId":"premium","type":"subs","price_amount_micros":4990000,"price_currency_code":"EUR"}""")
        val COINS = SkuDetails("""{"productId":"coins","type":"inapp","price_amount_micros":1990000,"price_currency_code":"USD"}""")
        const val PREMIUM_PURCHASE = """{"productId":"premium","purchaseToken":"token-s","purchaseState":0,"autoRenewing":true}"""
        const val COINS_PURCHASE = """{"productId":"coins","purchaseToken":"token-c","purchaseState":0}"""
    }
}
