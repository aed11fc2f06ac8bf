/*
 * Lazily builds one Retrofit client for the given base URL and caches a service proxy per
 * interface class. Calls pass through OkHttp with a 90-second connect timeout, a JSON content-type
 * interceptor and a body logger active only in debug builds. The companion's execute and unbox map
 * a Response carrying a General envelope to a NetState. execute also checks connectivity first and
 * turns thrown network exceptions into fixed Error instances.
 */
package com.quavitor.analytics.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.quavitor.analytics.BuildConfig
import com.quavitor.analytics.core.isNetworkAvailable
import com.quavitor.analytics.network.models.General
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkManager(private val analyticsUrl: String) {
    /**
     * Built on first access, so no client exists until getService first needs one.
     */
    private val retrofit: Retrofit by lazy { createNetworkClient(buildGsonConverter()) }
    private fun getRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(analyticsUrl)
            .client(OkHttpClient.Builder().apply {
                // Only the connect phase gets NET_TIMEOUT_LIMIT; read and write keep OkHttp's own
                // defaults.
                connectTimeout(NET_TIMEOUT_LIMIT, TimeUnit.SECONDS)
                // Added before the logger, so the logged request already carries the header set
                // here.
                addInterceptor(getRequestInterceptor())
                addInterceptor(getHttpLoggingInterceptor())
            }.build())
    }

    /**
     * Holds one proxy per service interface; keys are weak, and each single map call is
     * synchronized.
     */
    private val services: MutableMap<Class<*>, Any> = Collections.synchronizedMap(WeakHashMap())

    companion object {
        // Reified C lets the inline body use C::class.java. Example: HTTP 200 with _code 200 gives
        // Result; HTTP 200 with _code 401 gives Error(401, _msg); HTTP 500 gives Error(500, status
        // message).
        inline fun <reified C, A : General<C>, T : Response<A>> execute(context: Context, block: () -> T): NetState {
            if (!context.isNetworkAvailable()) {
                return NetState.NotAvailableConnection()
            }
            try {
                val response = block()
                if (response.isSuccessful) {
                    response.body()?.let {
                        return if (it.isSuccess()) {
                            // Re-read the body as C; keep the raw body when it cannot be parsed
                            it.body?.let { body ->
                                try {
                                    NetState.Result(Gson().fromJson(body.toString(), C::class.java))
                                } catch (e: JsonParseException) {
                                    NetState.Result(body)
                                }
                            } ?: NetState.Result(null)
                        } else {
                            NetState.Error(it.code, it.message)
                        }
                    }
                    // Reached only when the HTTP call succeeded but body() was null.
                    return NetState.Error.unrecognized
                } else {
                    return NetState.Error(response.code(), response.message())
                }
            } catch (e: SocketTimeoutException) {
                // Timeouts map to code 408 with no message.
                return NetState.Error.timeout
            } catch (e: ConnectException) {
                return NetState.Error.unrecognized
            } catch (e: UnknownHostException) {
                return NetState.Error.unexpected
            } catch (e: JsonSyntaxException) {
                return NetState.Error.unexpected
            } catch (e: IOException) {
                // Comes last because the three network exceptions above are IOException subtypes;
                // placed earlier, it would catch them all as unrecognized.
                return NetState.Error.unrecognized
            }
        }

        // Skips the connectivity check and the envelope, and returns the raw Response, or the
        // exception's toString if block throws.
        fun <T : Response<String>> executeDebug(context: Context, block: () -> T): Any {
            try {
                return block()
            } catch (e: Exception) {
                return e.toString()
            }
        }

        // Same mapping as execute for an already obtained Response, without the connectivity check
        // or exception handling.
        inline fun <reified C, A : General<C>, T : Response<A>> unbox(request: T): NetState {
            if (request.isSuccessful) {
                request.body()?.let {
                    return if (it.isSuccess()) {
                        // Re-read the body as C; keep the raw body when it cannot be parsed
                        it.body?.let { body ->
                            try {
                                NetState.Result(Gson().fromJson(body.toString(), C::class.java))
                            } catch (e: JsonParseException) {
                                NetState.Result(body)
                            }
                        } ?: NetState.Result(null)
                    } else {
                        NetState.Error(it.code, it.message)
                    }
                }
                return NetState.Error.unrecognized
            } else {
                return NetState.Error(request.code(), request.message())
            }
        }

        private const val NET_TIMEOUT_LIMIT: Long = 90L
    }

    /**
     * Returns the stored proxy for clazz, or creates one through the lazy Retrofit instance and
     * stores it; the check and the store are separate map calls.
     */
    @Suppress("UNCHECKED_CAST")
    fun <S> getService(clazz: Class<S>): S? {
        return if (services.containsKey(clazz)) {
            services[clazz] as S?
        } else {
            val service = retrofit.create(clazz)!!
            services[clazz] = service
            service
        }
    }

    private fun <T : Converter.Factory> createNetworkClient(factory: T): Retrofit {
        return getRetrofitBuilder().addConverterFactory(factory).build()
    }

    private fun getHttpLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        // Debug builds log full request and response bodies; other builds log nothing.
        logging.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        return logging
    }

    private fun buildGsonConverter(): GsonConverterFactory {
        val gson = GsonBuilder().create()
        return GsonConverterFactory.create(gson)
    }

    private fun getRequestInterceptor(): Interceptor {
        return Interceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .header("Content-Type", "application/json")
            val request = requestBuilder.build()
            chain.proceed(request)
        }
    }
}
