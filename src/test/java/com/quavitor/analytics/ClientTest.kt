/*
 * Exercises OtterAnalyticsClient through its public calls against a local AnalyticsServer under
 * Robolectric. Each test checks both what the client reports and what the server stored for the
 * user keyed by anonymousUserID. Every test starts with a fresh singleton, obtained by nulling the
 * private static instance field by reflection, and with an emptied BillingClient.Store. Most tests
 * go through start(), which runs init and then register(); register loads the registration pages
 * into a FrameLayout of a real Activity. Asynchronous calls are wrapped in MainThread.await, which
 * returns the value given to done, so the asserts run only after each callback.
 */
package com.quavitor.analytics

import android.app.Activity
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.quavitor.analytics.core.NotRegisteredException
import com.quavitor.analytics.core.ValueException
import com.quavitor.analytics.core.models.Attribution
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.StoreProductPrice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AnalyticsServer
import stubs.MainThread
import stubs.WebViewEngine
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ClientTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new ClientTest for each test, so each test gets its own server, and
     * stopServer closes it.
     */
    private val server = AnalyticsServer(API_KEY)
    private lateinit var client: OtterAnalyticsClient

    @Before
    fun freshClient() {
        client = restartedClient()
        // The Store is a process-wide object, so products and purchases from one test would
        // otherwise leak into the next.
        BillingClient.Store.clear()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun initRejectsBlankKeyOrUrlAndStartsNewInstallUnregistered() {
        // A key made only of a space is rejected by a synchronous ValueException before any
        // callback runs.
        assertThrows(ValueException::class.java) { client.init(context, " ", server.url) }
        var listened = 0
        MainThread.await<Unit> { done ->
            client.init(context, API_KEY, server.url) { done(Unit) }
            // A listener added after init was called still runs exactly once, so listened is 1.
            client.addOnInitListener { listened++ }
        }
        assertEquals(1, listened)
        assertFalse(client.isAppRegistered)
        assertFalse(client.isClientReady)
        assertTrue(client.anonymousUserID.matches(Regex("[0-9a-f]{64}")))

        // An empty URL is rejected and leaves the stored analyticsUrl at the value from the
        // previous successful init.
        assertThrows(ValueException::class.java) { client.init(context, API_KEY, "") }
        assertEquals(server.url, client.storage.analyticsUrl)

        // English for a region with no currency of its own falls back to the US, as other
        // languages without one do.
        RuntimeEnvironment.setQualifiers("b+en+150")
        client.init(context, API_KEY, server.url)
        assertEquals("USD", client.storage.currency)
    }

    @Test
    fun registerInstallationRegistersThroughThePage() {
        client.init(context, API_KEY, server.url)
        // false makes registration run the installation check; every other test skips it through
        // register()'s default.
        val container = register(skipCheckInstallation = false)
        assertTrue(client.isAppRegistered)
        assertTrue(client.isClientReady)
        // Once registration is done the container is expected to hold no views.
        assertEquals(0, container.childCount)
        // The device record carries the Android ID passed in and US as the store country, which
        // matches Robolectric's default en-US locale.
        val device = server.user(client.anonymousUserID)!!.device
        assertEquals("android-id", device["platform_instance_identifier"])
        assertEquals("US", device["store_country"])
    }

    @Test
    fun registrationPageWithAnotherCodeOrFailedLoadLeavesInstallUnregistered() {
        // A key the server refuses still completes the callback, but the install stays
        // unregistered and the server holds no user for the ID.
        client.init(context, "wrong-key", server.url)
        register()
        assertFalse(client.isAppRegistered)
        assertNull(server.user(client.anonymousUserID))

        // A server that is closed at once leaves a URL where the page load fails.
        val closed = AnalyticsServer(API_KEY).apply { close() }
        client.init(context, API_KEY, closed.url)
        register()
        assertFalse(client.isAppRegistered)
    }

    @Test
    fun initListenersAndReInit() {
        client.init(context, API_KEY, server.url)
        // Before registration reInit still answers its caller.
        MainThread.await<Unit> { done -> client.reInit { done(Unit) } }

        register()
        var listened = 0
        MainThread.await<Unit> { done -> client.addOnInitListener { listened++; done(Unit) } }
        MainThread.await<Unit> { done -> client.reInit { done(Unit) } }
        // The listener runs once without waiting for another init, since init has already
        // finished, and once more when reInit finishes, which gives 2.
        assertEquals(2, listened)
        assertTrue(client.isClientReady)

        // On the next start the registered install connects billing and refreshes payments.
        client = restartedClient()
        MainThread.await<Unit> { done -> client.init(context, API_KEY, server.url) { done(Unit) } }
        assertTrue(client.isClientReady)
        // The internal ID reaches the new client from the server, because the earlier client
        // object was dropped.
        assertEquals(server.user(client.anonymousUserID)!!.internalId, client.internalUserID)
    }

    @Test
    fun setUserIdCallbackAndSuspendAndSetInternalUserId() {
        start()
        assertTrue(MainThread.await { done -> client.setUserID("ext-1", done) })
        assertEquals("ext-1", server.user(client.anonymousUserID)!!.externalId)
        // userID reports "1", not "ext-1", so it is not the external ID that setUserID sends.
        assertEquals("1", client.userID)

        // The suspend overload returns its Boolean directly instead of through a callback.
        assertTrue(runBlocking { client.setUserID("ext-2") })
        assertEquals("ext-2", server.user(client.anonymousUserID)!!.externalId)

        // setInternalUserID changes both the local value and the server's internalId.
        assertTrue(MainThread.await { done -> client.setInternalUserID("int-9", done) })
        assertEquals("int-9", client.internalUserID)
        assertEquals("int-9", server.user(client.anonymousUserID)!!.internalId)
    }

    @Test
    fun savePurchaseSendsRawJsonOrBase64WithTheGivenPrices() {
        start()
        // A raw JSON string is stored as the receipt verbatim, and the 4.99 given here reaches the
        // server inside the receipt's price object.
        assertTrue(MainThread.await { done -> client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR", done) })
        assertEquals(SUBSCRIPTION, client.storage.receipt)
        val receipt = server.user(client.anonymousUserID)!!.receipts.single()
        assertEquals(4.99, receipt.price!!.get("price").asDouble, 1e-6)
        assertEquals("premium", client.subscriptions!!.google.single().product)
        assertEquals(listOf("premium"), client.usedProducts!!.google)

        val purchase = Purchase(IN_APP, "signature")
        val details = SkuDetails("""{"productId":"coins","type":"inapp","price_amount_micros":1990000,"price_currency_code":"USD"}""")
        assertTrue(MainThread.await { done -> client.savePurchase(purchase, details, done) })
        // The Purchase overload sends originalJson Base64-encoded, so the stored receipt is the
        // encoding of IN_APP.
        assertEquals(Base64.getEncoder().encodeToString(IN_APP.toByteArray()), client.storage.receipt)
        // A price_amount_micros of 1990000 divided by one million gives the 1.99 held in
        // lastProducts.
        assertEquals(listOf(StoreProductPrice("coins", 1.99f, "USD")), client.storage.lastProducts)
        assertEquals("coins", client.nonConsumables!!.google.single().product)

        // Without details the last products stay.
        assertTrue(runBlocking { client.savePurchase(purchase, null) })
        assertEquals(listOf(StoreProductPrice("coins", 1.99f, "USD")), client.storage.lastProducts)
    }

    @Test
    fun setPushNotificationTokenSendsOnlyANewTokenWithPaidAccess() {
        start()
        // Without paid access the token is only kept locally: the call answers false and the
        // server gets no firebase_notification_key.
        assertFalse(MainThread.await { done -> client.setPushNotificationToken("token-1", done) })
        assertEquals("token-1", client.pushNotificationToken)
        assertNull(server.user(client.anonymousUserID)!!.properties["firebase_notification_key"])

        buyAndGrant()
        assertTrue(MainThread.await { done -> client.setPushNotificationToken("token-2", done) })
        assertEquals("token-2", server.user(client.anonymousUserID)!!.properties["firebase_notification_key"])
        // Sending the same token again answers false, because only a changed token is sent.
        assertFalse(MainThread.await { done -> client.setPushNotificationToken("token-2", done) })
    }

    @Test
    fun setUserPropertiesReachTheServer() {
        start()
        assertTrue(MainThread.await { done -> client.setUserProperties(mapOf("plan" to "pro", "age" to 30), done) })
        val properties = server.user(client.anonymousUserID)!!.properties
        assertEquals("pro", properties["plan"])
        // The server hands back the number as the Double 30.0, so comparing it with the Int 30
        // would fail.
        assertEquals(30.0, properties["age"])
    }

    @Test
    fun setAttributionSendsTheAds() {
        start()
        val ads = Attribution.Ads("search", "winter", "group-a", "analytics")
        assertTrue(MainThread.await { done -> client.setAttribution(ads, done) })
        val attribution = server.user(client.anonymousUserID)!!.attribution
        // The Ads arguments map in order to channel, campaign, adgroup and keyword.
        assertEquals(mapOf("channel" to "search", "campaign" to "winter", "adgroup" to "group-a", "keyword" to "analytics"), attribution)
    }

    @Test
    fun requestsOnAConnectionThatIsResetAnswerFalse() {
        start()
        // A server that closes each connection without an answer.
        val dropping = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The daemon thread accepts each connection and closes it at once, so no request ever gets
        // an answer; runCatching keeps the loop alive when accept throws after the socket closes.
        thread(isDaemon = true) { while (!dropping.isClosed) runCatching { dropping.accept().close() } }
        // use closes the socket at the end, which also ends the accept loop through its isClosed
        // check.
        dropping.use {
            client = restartedClient()
            MainThread.await<Unit> { done -> client.init(context, API_KEY, "http://127.0.0.1:${it.localPort}") { done(Unit) } }
            assertFalse(client.isClientReady)
            // The registration made by start() survives the restart, so these calls pass the
            // registration check; they then answer false on the network failure instead of
            // throwing.
            assertFalse(MainThread.await { done -> client.setUserProperties(mapOf("plan" to "pro"), done) })
            assertFalse(MainThread.await { done -> client.setAttribution(Attribution.Ads("search"), done) })
            assertFalse(MainThread.await { done -> client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR", done) })
        }
    }

    @Test
    fun forceSyncRefreshesPaymentsOrResendsTheStoredReceipt() {
        start()
        val user = server.user(client.anonymousUserID)!!
        // With no stored receipt, forceSync(true) sends none, yet it still fills internalUserID
        // from the server.
        assertTrue(MainThread.await { done -> client.forceSync(true, done) })
        assertEquals(0, user.receipts.size)
        assertNotNull(client.internalUserID)

        assertTrue(MainThread.await { done -> client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR", done) })
        assertTrue(MainThread.await { done -> client.forceSync(false, done) })
        // savePurchase already added one receipt, and forceSync(false) leaves the count at 1;
        // forceSync(true) resends the stored receipt and makes it 2.
        assertEquals(1, user.receipts.size)
        assertTrue(MainThread.await { done -> client.forceSync(true, done) })
        assertEquals(2, user.receipts.size)
    }

    @Test
    fun paymentStateFollowsTheServersGrant() {
        start()
        assertTrue(MainThread.await { done -> client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR", done) })
        // The server has the receipt but has not granted it, so there is neither paid access nor a
        // valid-until date.
        assertFalse(client.isPaidAccessAvailable)
        assertNull(client.userValidDate)

        buyAndGrant()
        assertTrue(client.isPaidAccessAvailable)
        // The date comes back exactly as the VALID_TILL string handed to grant.
        assertEquals(VALID_TILL, client.userValidDate)
        assertNotNull(client.userPaymentDate)
        val subscription = client.subscriptions!!.google.single()
        assertTrue(subscription.valid)
        assertEquals(ProductDetail.Status.PAID, subscription.status)
        assertEquals(VALID_TILL, subscription.expiration)
    }

    @Test
    fun callsBeforeRegistrationThrowNotRegistered() {
        client.init(context, API_KEY, server.url)
        val purchase = Purchase(IN_APP, "signature")
        val calls = listOf<() -> Unit>(
            { client.setUserID("ext") {} },
            { runBlocking { client.setUserID("ext") } },
            { client.setInternalUserID("int") {} },
            { client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR") {} },
            { client.savePurchase(purchase, null) {} },
            { client.setUserProperties(mapOf("plan" to "pro")) {} },
            { client.setAttribution(Attribution.Ads("search")) },
            { client.forceSync(false) {} },
        )
        // Each call must throw synchronously, because a throw from inside a callback would never
        // reach assertThrows.
        calls.forEach { assertThrows(NotRegisteredException::class.java, it) }
    }

    /** Starts a client on a registered install. */
    private fun start() {
        client.init(context, API_KEY, server.url)
        register()
        assertTrue(client.isClientReady)
    }

    /** Registers the installation as an app does, in an Activity's layout. */
    private fun register(skipCheckInstallation: Boolean = true): FrameLayout {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        // The pages are loaded after the call so that they go into the container the call was
        // given; await returns once the registration callback runs.
        MainThread.await<Unit> { done ->
            client.registerInstallation(container, "android-id", "firebase-id", skipCheckInstallation) { done(Unit) }
            WebViewEngine.loadPages(container)
        }
        return container
    }

    /** Sends the subscription's receipt and has the server grant it, then syncs. */
    private fun buyAndGrant() {
        assertTrue(MainThread.await { done -> client.savePurchase(SUBSCRIPTION, "premium", 4.99f, "EUR", done) })
        // The grant exists only on the server until the forceSync below brings it to the client.
        server.grant(client.anonymousUserID, "premium", VALID_TILL)
        assertTrue(MainThread.await { done -> client.forceSync(false, done) })
    }

    /** The client is a process-wide singleton; drop it so that getInstance makes a new one. */
    private fun restartedClient(): OtterAnalyticsClient {
        // Only the object is rebuilt; data kept outside it, such as the registration, is still
        // there for the new instance.
        OtterAnalyticsClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return OtterAnalyticsClient.getInstance()
    }

    private companion object {
        const val API_KEY = "test-key"
        const val VALID_TILL = "2027-01-01T00:00:00Z"
        /**
         * SUBSCRIPTION is sent as raw JSON, while IN_APP goes through a Purchase and so in Base64.
         */
        const val SUBSCRIPTION = """{"productId":"premium","purchaseToken":"token-p","purchaseState":0,"autoRenewing":true}"""
        const val IN_APP = """{"productId":"coins","purchaseToken":"token-c","purchaseState":0}"""
    }
}
