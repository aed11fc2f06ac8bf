package com.quavitor.analytics

import android.app.Activity
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.quavitor.analytics.core.ValueException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class ClientTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = AnalyticsServer(API_KEY)
    private lateinit var client: OtterAnalyticsClient

    @Before
    fun freshClient() {
        // The client is a process-wide singleton; each test starts from a new one.
        OtterAnalyticsClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BillingClient.Store.clear()
        client = OtterAnalyticsClient.getInstance()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun initRejectsBlankKeyAndStartsNewInstallUnregistered() {
        assertThrows(ValueException::class.java) { client.init(context, " ", server.url) }
        var listened = 0
        MainThread.await<Unit> { done ->
            client.init(context, API_KEY, server.url) { done(Unit) }
            client.addOnInitListener { listened++ }
        }
        assertEquals(1, listened)
        assertFalse(client.isAppRegistered)
        assertFalse(client.isClientReady)
    }

    @Test
    fun registerInstallationRegistersThroughThePage() {
        client.init(context, API_KEY, server.url)
        val container = register(skipCheckInstallation = false)
        assertTrue(client.isAppRegistered)
        assertTrue(client.isClientReady)
        assertEquals(0, container.childCount)
        assertEquals("android-id", server.user(client.anonymousUserID)!!.device["platform_instance_identifier"])
    }

    /** Registers the installation as an app does, in an Activity's layout. */
    private fun register(skipCheckInstallation: Boolean = true): FrameLayout {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        MainThread.await<Unit> { done ->
            client.registerInstallation(container, "android-id", "firebase-id", skipCheckInstallation) { done(Unit) }
            WebViewEngine.loadPages(container)
        }
        return container
    }

    private companion object {
        const val API_KEY = "test-key"
    }
}
