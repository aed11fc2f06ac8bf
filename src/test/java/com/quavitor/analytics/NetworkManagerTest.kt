/*
 * Checks how NetworkManager's static execute and unbox turn a Retrofit call into a NetState. The
 * result is one of three: a Result holding the envelope's data, an Error carrying a code and
 * message, or NotAvailableConnection. The first test registers an install with a plain GET and
 * then calls getPayments through a service from getService. It also switches connectivity off
 * through Robolectric's ConnectivityManager shadow to show that execute skips the call. The other
 * tests give execute a thrown exception and give unbox hand-built Responses.
 */
package com.quavitor.analytics

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonElement
import com.quavitor.analytics.network.NetState
import com.quavitor.analytics.network.NetworkManager
import com.quavitor.analytics.network.api.IClientApi
import com.quavitor.analytics.network.models.General
import com.quavitor.analytics.network.models.request.BaseRequest
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import stubs.AnalyticsServer
import java.net.SocketException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun executeMapsTheServersAnswerAndSkipsTheCallOffline() = AnalyticsServer(KEY).use { server ->
        URL("${server.url}/api/v1/sdk/register_install?_api_key=$KEY&anonymous_id=anon-1").readText()
        val api = NetworkManager(server.url).getService(IClientApi::class.java)!!
        // The type arguments are the data type, the General envelope around it and the Retrofit
        // Response around that; the lambda runs the suspend call with runBlocking.
        fun payments(key: String) = NetworkManager.execute<JsonElement?, General<JsonElement?>, Response<General<JsonElement?>>>(context) {
            runBlocking { api.getPayments(BaseRequest(key, "anon-1")) }
        }

        val paid = payments(KEY) as NetState.Result<*>
        // The data arrives as a JsonElement, from which user_id is read as a string.
        assertEquals("1", (paid.data as JsonElement).asJsonObject.get("user_id").asString)
        val refused = payments("wrong") as NetState.Error
        // A wrong key comes back as an Error with code 401.
        assertEquals(401, refused.code)

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, execute answers NotAvailableConnection without calling the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(payments(KEY) is NetState.NotAvailableConnection)
    }

    @Test
    fun executeAnswersAResetConnectionWithAnError() {
        val reset = NetworkManager.execute<JsonElement?, General<JsonElement?>, Response<General<JsonElement?>>>(context) {
            // A thrown SocketException is caught and answered with the shared Error.unrecognized
            // instead of propagating.
            throw SocketException("Connection reset")
        }
        assertEquals(NetState.Error.unrecognized, reset)
    }

    @Test
    fun unboxMapsEachKindOfResponse() {
        // An HTTP error status becomes an Error with that status, here 503.
        val httpError = NetworkManager.unbox<String?, General<String?>, Response<General<String?>>>(
            Response.error(503, "".toResponseBody())
        ) as NetState.Error
        assertEquals(503, httpError.code)

        // A 404 code inside the envelope of an HTTP success is still an Error, and it prints as
        // code and message.
        val envelopeError = NetworkManager.unbox<String?, General<String?>, Response<General<String?>>>(
            Response.success(General(404, "Unknown installation", null))
        ) as NetState.Error
        assertEquals("[404]: Unknown installation", envelopeError.toString())

        // A successful response with no body gives the same Error.unrecognized as a thrown
        // exception.
        val noBody = NetworkManager.unbox<String?, General<String?>, Response<General<String?>>>(Response.success(null))
        assertEquals(NetState.Error.unrecognized, noBody)

        val noData = NetworkManager.unbox<String?, General<String?>, Response<General<String?>>>(
            Response.success(General(200, "OK", null))
        ) as NetState.Result<*>
        // A null _data with code 200 is a Result that holds null, not an error.
        assertNull(noData.data)

        // A _data that does not parse as its type is kept as it came.
        val raw = NetworkManager.unbox<String?, General<String?>, Response<General<String?>>>(
            Response.success(General(200, "OK", "{not json"))
        ) as NetState.Result<*>
        assertEquals("{not json", raw.data)
    }

    private companion object {
        const val KEY = "test-key"
    }
}
