/*
 * Drives the analytics client end to end in one Robolectric test and prints what each step
 * reports. An AnalyticsServer is open for the whole run, and `use` closes it when run returns or
 * throws. The singleton client is initialised against the server's URL and then registered inside
 * a FrameLayout of a real Activity; after that each public call runs and prints its Boolean
 * outcome. The IDs and payment state are printed last. Every asynchronous call sits inside
 * MainThread.await, which hands it a done callback and returns the value passed to done. That
 * keeps the calls strictly in order: init finishes before registerInstallation, and registration
 * before everything else.
 */
package example

import android.app.Activity
import android.widget.FrameLayout
import com.quavitor.analytics.IOtterClient
import com.quavitor.analytics.OtterAnalyticsClient
import com.quavitor.analytics.core.models.Attribution
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AnalyticsServer
import stubs.MainThread
import stubs.WebViewEngine

/**
 * An app's part, run under Robolectric: starts the server replacement, then calls the library's
 * public API and prints what each call reports and the client's state after them.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() = AnalyticsServer(API_KEY).use { server ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        val client: IOtterClient = OtterAnalyticsClient.getInstance()

        // The init listener only signals that init has finished; the outcome is read afterwards
        // from isAppRegistered and isClientReady.
        MainThread.await<Unit> { done -> client.init(activity.applicationContext, API_KEY, server.url) { done(Unit) } }
        println("init: registered=${client.isAppRegistered}, ready=${client.isClientReady}")

        MainThread.await<Unit> { done ->
            client.registerInstallation(container, "android-id-1", "firebase-id-1") { done(Unit) }
            // loadPages runs after registerInstallation in the same block, so the call has already
            // been given the container before its pages load; await returns only once the
            // registration callback calls done.
            WebViewEngine.loadPages(container)
        }
        println("registerInstallation: registered=${client.isAppRegistered}, ready=${client.isClientReady}")

        report("setUserID") { done -> client.setUserID("user-42", done) }
        report("savePurchase") { done -> client.savePurchase(PURCHASE_JSON, "premium_monthly", 4.99f, "EUR", done) }
        report("setUserProperties") { done -> client.setUserProperties(mapOf("plan" to "monthly", "age" to 30), done) }
        report("setAttribution") { done ->
            client.setAttribution(Attribution.Ads("search", "winter_sale", "group_a", "analytics"), done)
        }
        report("setPushNotificationToken") { done -> client.setPushNotificationToken("push-token-1", done) }
        report("forceSync") { done -> client.forceSync(true, done) }

        println("anonymousUserID=${client.anonymousUserID}")
        println("internalUserID=${client.internalUserID}")
        println("userID=${client.userID}")
        println("subscriptions=${client.subscriptions}")
        println("usedProducts=${client.usedProducts}")
        println("isPaidAccessAvailable=${client.isPaidAccessAvailable}")
    }

    private fun report(call: String, start: ((Boolean) -> Unit) -> Unit) {
        // Prints the Boolean each call hands to its callback, for example "forceSync: true".
        println("$call: ${MainThread.await(call = start)}")
    }

    private companion object {
        const val API_KEY = "example-key"
        /**
         * A Play purchase JSON split over two raw strings so that its quotes need no escaping; in
         * that JSON, purchaseState 0 marks a completed purchase.
         */
        const val PURCHASE_JSON = """{"orderId":"GPA.1234","productId":"premium_monthly","purchaseToken":"token-1",""" +
                """"purchaseState":0,"autoRenewing":true,"acknowledged":true}"""
    }
}
