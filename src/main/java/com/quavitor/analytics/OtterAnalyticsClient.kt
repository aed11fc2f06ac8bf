/*
 * Wires an Android analytics client together as a process-wide singleton that registers the app
 * install, checks purchases and sends user properties to a remote analytics service. init builds
 * StorageManager, ApiManager and OtterGoogleBilling in that order, and every later call reads
 * them, so init must come first. Network work runs on applicationScope's IO threads, and callback
 * results are posted back to the main thread. Readiness (isClientReady) needs both a stored
 * registration and a successful billing check or finished registration. Each change of readiness
 * re-runs every registered listener.
 */
package com.quavitor.analytics

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.quavitor.analytics.core.BillingNotInitializedException
import com.quavitor.analytics.core.NotRegisteredException
import com.quavitor.analytics.core.ValueException
import com.quavitor.analytics.core.getPriceNumber
import com.quavitor.analytics.core.isNetworkAvailable
import com.quavitor.analytics.core.isSuccess
import com.quavitor.analytics.core.logging
import com.quavitor.analytics.core.models.Attribution
import com.quavitor.analytics.core.toBase64
import com.quavitor.analytics.core.toQueryParams
import com.quavitor.analytics.manager.ApiManager
import com.quavitor.analytics.manager.StorageManager
import com.quavitor.analytics.network.NetState
import com.quavitor.analytics.network.NetworkManager
import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription
import com.quavitor.analytics.network.models.client.StoreProductPrice
import com.quavitor.analytics.network.models.client.UsedProducts
import com.quavitor.analytics.network.models.request.AttributionRequest
import com.quavitor.analytics.network.models.request.BaseRequest
import com.quavitor.analytics.network.models.request.ReceiptRequest
import com.quavitor.analytics.network.models.request.SettingRequest
import com.quavitor.analytics.network.models.response.ReceiptResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException

class OtterAnalyticsClient private constructor() : IOtterClient {

    /**
     * Set only by init; any member that reads it, storage, apiManager or googleBilling before init
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var apiManager: ApiManager
    internal lateinit var storage: StorageManager
    lateinit var googleBilling: OtterGoogleBilling

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others launched in this
     * scope.
     */
    internal val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Becomes true after a successful billing check in init or reInit, or after
     * endRegisterInstallation. It is reset to false when that check fails.
     */
    private var isRunning: Boolean = false
    /**
     * Listeners are never removed, so each notifyListeners call runs all of them again.
     */
    internal val listeners = mutableListOf<() -> Unit>()

    override val subscriptions: ReceiptSubscription<ProductDetail>? get() = storage.subscriptions
    override val nonConsumables: ReceiptSubscription<OtterProduct>? get() = storage.nonConsumables
    override val userID: String? get() = storage.userID
    override val usedProducts: UsedProducts? get() = storage.usedProducts
    override val userPaymentDate: String? get() = storage.userPaymentDate
    override val userValidDate: String? get() = storage.userValidDate
    /**
     * Throws NullPointerException if storage holds no anonymous ID.
     */
    override val anonymousUserID: String get() = storage.anonymousUserID!!
    /**
     * Falls back to the anonymous ID until an internal ID has been stored.
     */
    override val internalUserID: String get() = storage.internalUserID ?: anonymousUserID
    override val isAppRegistered: Boolean get() = storage.clientInitialized
    override val pushNotificationToken: String? get() = storage.pushNotificationToken
    override val isClientReady: Boolean get() = isAppRegistered && isRunning
    override val isPaidAccessAvailable: Boolean
        get() {
            // A null receipt in either store counts as no access, so access is granted if either
            // store reports it.
            return (subscriptions?.isPaidAccessAvailable() == true)
                    || (nonConsumables?.isPaidAccessAvailable() == true)
        }

    @Throws(ValueException::class, IOException::class, NoSuchAlgorithmException::class)
    override fun init(
        context: Context,
        apiKey: String,
        analyticsUrl: String,
        block: (() -> Unit)?
    ) {
        // A second init after a successful one skips validation and setup, and only runs the
        // callback (after the listeners, on the main thread, in the first path it takes the
        // callback directly).
        if (isRunning) {
            block?.invoke()
            return
        }

        logging.info("Starting client initialization")

        // Blank means empty or whitespace only; both throw before any state is assigned.
        if (apiKey.isBlank()) throw ValueException("[apiKey] cannot be empty. The API key is required to work with the service.")
        if (analyticsUrl.isBlank()) throw ValueException("[analyticsUrl] cannot be empty.")

        appContext = context
        // Storage must exist before the network manager, because the base URL is read back from
        // storage rather than taken from the analyticsUrl argument.
        storage = StorageManager.build(appContext, apiKey, analyticsUrl)
        storage.init()
        apiManager = ApiManager(NetworkManager(storage.analyticsUrl))
        googleBilling = OtterGoogleBilling(appContext)

        // Listeners are notified even when the billing check fails or the install is unregistered,
        // so a listener must check isClientReady itself.
        if (isAppRegistered) {
            checkAvailableInstallation {
                // This callback runs on an IO thread (see checkInstallation); notifyListeners
                // moves listener and block calls to the main thread.
                this.isRunning = it
                if (it) logging.info("Client initialization successful")
                notifyListeners { block?.invoke() }
            }
        } else {
            logging.warning("It is necessary to register the installation of the application.")
            notifyListeners { block?.invoke() }
        }
    }

    /**
     * Needs init to have run first, because storage and googleBilling are read here.
     */
    override fun reInit(block: (() -> Unit)?) {
        if (isAppRegistered) {
            checkAvailableInstallation {
                this.isRunning = it
                if (it) logging.info("Client initialization successful")
                notifyListeners { block?.invoke() }
            }
        } else {
            logging.warning("It is necessary to register the installation of the application.")
            notifyListeners(ReInitCallback(block))
        }
    }

    override fun registerInstallation(
        container: ViewGroup,
        androidID: String,
        firebaseAppInstanceId: String?,
        skipCheckInstallation: Boolean,
        block: (() -> Unit)?
    ) {
        // An app that is already registered returns here without invoking block.
        if (isAppRegistered) return
        logging.info("Application registration process in progress")

        // The page is loaded in a hidden, zero-height WebView inside the caller's container. The
        // view is removed later through endRegisterInstallation.
        val webView = WebView(container.context)

        webView.visibility = View.INVISIBLE
        webView.webViewClient = RegisterInstallationWebViewClient(
            Ref.BooleanRef(), this, block, webView, skipCheckInstallation, container
        )

        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0 // Height for 0 dp
        )
        container.addView(webView)

        val url = buildString {
            append(storage.analyticsUrl)
            append("/api/v1/sdk/register_install?")
            // In hashMapOf a later pair overwrites an earlier one with the same key. So if
            // shortDeviceData also held "platform", the explicit value 2 listed after it wins, and
            // the pairs listed after the spread override device data.
            val params = hashMapOf<String, Any?>(
                "_api_key" to storage.apiKey,
                "anonymous_id" to storage.anonymousUserID,
                *storage.shortDeviceData.toList().toTypedArray(),
                "platform" to 2,
                "platform_instance_identifier" to androidID,
                "firebase_instance_identifier" to firebaseAppInstanceId
            )
            append(params.toQueryParams())
        }
        webView.loadUrl(url)
    }

    override fun addOnInitListener(listener: () -> Unit) {
        listeners.add(listener)
        // When the client is already ready, this re-runs every stored listener, not only the new
        // one.
        if (isClientReady) notifyListeners()
    }

    @Throws(NotRegisteredException::class)
    override fun setUserID(externalId: String, block: (Boolean) -> Unit) {
        raiseExceptionUnregisteredClient()
        // setUserProps delivers its state on the main thread. On success the external ID is stored
        // before payments are fetched, and because updatePayments calls back on an IO thread, the
        // result is posted to Main again.
        setUserProps(hashMapOf(EXTERNAL_USER_ID to externalId)) {
            if (it is NetState.Result<*>) {
                storage.externalUserID = externalId
                updatePayments { result ->
                    applicationScope.launch(Dispatchers.Main) { block(result) }
                }
            } else {
                block(false)
            }
        }
    }

    @Throws(NotRegisteredException::class)
    override suspend fun setUserID(externalId: String): Boolean {
        raiseExceptionUnregisteredClient()
        val res = setUserProperties(hashMapOf(EXTERNAL_USER_ID to externalId))
        if (res !is NetState.Result<*>) return false
        storage.externalUserID = externalId
        return updatePayments()
    }

    @Throws(NotRegisteredException::class)
    override fun setInternalUserID(userID: String, block: (Boolean) -> Unit) {
        raiseExceptionUnregisteredClient()
        // The ID is stored before the sync, so it stays set even if the sync reports false.
        storage.internalUserID = userID
        forceSync(true) { block(it) }
    }

    @Throws(NotRegisteredException::class)
    override fun setUserProperties(map: Map<String, Any>, block: (Boolean) -> Unit) {
        raiseExceptionUnregisteredClient()
        // The outer launch only starts setUserProps, which launches its own request; block still
        // ends up on the main thread.
        applicationScope.launch {
            setUserProps(map) { block(it is NetState.Result<*>) }
        }
    }

    @Throws(NotRegisteredException::class)
    private suspend fun setUserProperties(map: Map<String, Any>): NetState {
        raiseExceptionUnregisteredClient()
        // No network short-circuits to NotAvailableConnection without a request.
        if (!appContext.isNetworkAvailable()) return NetState.NotAvailableConnection()
        return try {
            // Response mapping. A missing body is unrecognized. A success with a null body is
            // Result(null). A body that is not valid JSON is kept raw as the Result. JSON and I/O
            // failures become error states; any others propagate.
            val response = apiManager.client.run {
                set(SettingRequest.create(storage, map))
            }
            if (response.isSuccessful) {
                val answer = response.body()
                if (answer == null) NetState.Error.unrecognized
                else if (answer.isSuccess()) {
                    val body = answer.body
                    if (body == null) NetState.Result(null)
                    else {
                        try {
                            // Re-parsing into Any turns the body into plain maps, lists and
                            // primitives. JsonSyntaxException is a JsonParseException, so
                            // malformed text falls to the raw-body branch here.
                            NetState.Result(Gson().fromJson(body.toString(), Any::class.java))
                        } catch (_: JsonParseException) {
                            NetState.Result(body)
                        }
                    }
                } else NetState.Error(answer.code, answer.message)
            } else NetState.Error(response.code(), response.message())
        } catch (_: JsonSyntaxException) {
            NetState.Error.unexpected
        } catch (_: SocketTimeoutException) {
            NetState.Error.timeout
        } catch (_: ConnectException) {
            NetState.Error.unrecognized
        } catch (_: UnknownHostException) {
            NetState.Error.unexpected
        } catch (_: IOException) {
            NetState.Error.unrecognized
        }
    }

    @Throws(NotRegisteredException::class)
    override fun forceSync(includeValidation: Boolean, block: (Boolean) -> Unit) {
        raiseExceptionUnregisteredClient()
        val receipt = storage.receipt
        // Without validation, or with no stored receipt, this only fetches payments. Otherwise it
        // reconnects billing and re-sends the stored receipt through checkInstallation.
        if (!includeValidation || receipt.isNullOrBlank()) {
            updatePayments {
                applicationScope.launch(Dispatchers.Main) { block(it) }
            }
        } else {
            checkAvailableInstallation {
                applicationScope.launch(Dispatchers.Main) { block(it) }
            }
        }
    }

    @Throws(NotRegisteredException::class)
    override fun savePurchase(purchase: Purchase, detail: SkuDetails?, block: (Boolean) -> Unit) {
        raiseExceptionUnregisteredClient()
        applicationScope.launch {
            val result = savePurchase(purchase, detail)
            launch(Dispatchers.Main) { block(result) }
        }
    }

    @Throws(NotRegisteredException::class)
    override suspend fun savePurchase(purchase: Purchase, detail: SkuDetails?): Boolean {
        raiseExceptionUnregisteredClient()
        // The Base64 receipt is saved before sending, so a failed send can be retried later by
        // checkInstallation or forceSync.
        val receipt = purchase.originalJson.toBase64()
        storage.receipt = receipt
        // Last-product prices are replaced only when details are given; with null detail the
        // previous list stays.
        if (detail != null) storage.lastProducts = listOf(
            StoreProductPrice(
                detail.sku,
                detail.getPriceNumber(),
                detail.priceCurrencyCode
            )
        )
        return execSendReceipt(listOf(receipt))
    }

    override suspend fun savePurchase(
        purchaseJson: String,
        sku: String,
        price: Float,
        currency: String
    ): Boolean {
        raiseExceptionUnregisteredClient()
        // Unlike the Purchase overload, this stores and sends the JSON string as given, without
        // Base64 encoding.
        storage.receipt = purchaseJson
        storage.lastProducts = listOf(StoreProductPrice(sku, price, currency))
        return execSendReceipt(listOf(purchaseJson))
    }

    override fun savePurchase(
        purchaseJson: String,
        sku: String,
        price: Float,
        currency: String,
        block: (Boolean) -> Unit
    ) {
        raiseExceptionUnregisteredClient()
        applicationScope.launch {
            val result = savePurchase(purchaseJson, sku, price, currency)
            launch(Dispatchers.Main) { block(result) }
        }
    }

    override fun setAttribution(attribution: Attribution, block: ((Boolean) -> Unit)?) {
        raiseExceptionUnregisteredClient()
        applicationScope.launch {
            // Uses the same response-to-NetState mapping as setUserProperties, with the result
            // only reported when block is non-null.
            val res = if (!appContext.isNetworkAvailable()) NetState.NotAvailableConnection()
            else {
                try {
                    val response = apiManager.client.run {
                        setAttribution(AttributionRequest.build(storage, attribution))
                    }
                    if (response.isSuccessful) {
                        val answer = response.body()
                        if (answer == null) NetState.Error.unrecognized
                        else if (answer.isSuccess()) {
                            val body = answer.body
                            if (body == null) NetState.Result(null)
                            else {
                                try {
                                    NetState.Result(
                                        Gson().fromJson(
                                            body.toString(),
                                            Any::class.java
                                        )
                                    )
                                } catch (_: JsonParseException) {
                                    NetState.Result(body)
                                }
                            }
                        } else NetState.Error(answer.code, answer.message)
                    } else NetState.Error(response.code(), response.message())
                } catch (_: JsonSyntaxException) {
                    NetState.Error.unexpected
                } catch (_: SocketTimeoutException) {
                    NetState.Error.timeout
                } catch (_: ConnectException) {
                    NetState.Error.unrecognized
                } catch (_: UnknownHostException) {
                    NetState.Error.unexpected
                } catch (_: IOException) {
                    NetState.Error.unrecognized
                }
            }
            block?.let {
                launch(Dispatchers.Main) { it(res is NetState.Result<*>) }
            }
        }
    }

    override fun setPushNotificationToken(pushToken: String, block: ((Boolean) -> Unit)?) {
        // The same token is not sent twice: a repeat gets false and makes no request.
        if (storage.pushNotificationToken == pushToken) {
            block?.invoke(false)
            return
        }
        logging.info("Received push-token for notifications.")
        // The token is stored even without paid access. It is only pushed to the server when
        // isPaidAccessAvailable is true, and otherwise the caller gets false.
        storage.pushNotificationToken = pushToken
        if (isPaidAccessAvailable) setUserProps(storage.pushTokenData) {
            block?.invoke(it is NetState.Result<*>)
        }
        else block?.invoke(false)
    }

    // Internal methods

    internal fun endRegisterInstallation(container: ViewGroup, webView: WebView, block: (() -> Unit)?) {
        // Marks the client running without a billing check, then removes the WebView on the main
        // thread after the listeners have run.
        isRunning = true
        notifyListeners {
            container.removeView(webView)
            block?.invoke()
        }
    }

    internal fun notifyListeners(block: (() -> Unit)? = null) {
        // Listeners run first, then the one-off block, both on the main thread.
        applicationScope.launch(Dispatchers.Main) {
            listeners.forEach { it.invoke() }
            block?.invoke()
        }
    }

    /**
     * The request runs on IO, and the resulting state is handed to block on the main thread.
     */
    private fun setUserProps(map: Map<String, Any>, block: (NetState) -> Unit) {
        applicationScope.launch {
            val state = setUserProperties(map)
            launch(Dispatchers.Main) { block(state) }
        }
    }

    /**
     * Starts the connection to Google Billing.
     */
    internal fun startConnectionBilling(
        connected: (OtterGoogleBilling) -> Unit,
        error: (OtterGoogleBilling) -> Unit
    ) {
        googleBilling.apply {
            // Each call replaces the handler, so only the most recent connected and error
            // callbacks receive the setup result.
            onBillingSetupFinished = { result ->
                if (result.isSuccess()) connected(this) else error(this)
            }
            startConnection()
        }
    }

    internal fun checkAvailableInstallation(block: (Boolean) -> Unit) {
        logging.info("Checking the presence of an early installation")
        val onError: (OtterGoogleBilling) -> Unit = { block(false) }

        // Any exception from checkInstallation is thrown synchronously here, before its coroutine
        // launches, which is why the try below can catch it.
        val onConnect = { _: OtterGoogleBilling ->
            logging.info("Google Billing has been connected!")
            checkInstallation { block(it) }
        }

        startConnectionBilling(
            { billing ->
                try {
                    onConnect(billing)
                } catch (_: BillingNotInitializedException) {
                    onError(billing)
                }
            },
            onError
        )
    }

    // Private methods

    private fun checkInstallation(block: ((Boolean) -> Unit)? = null) {
        // Thrown on the caller's thread so checkAvailableInstallation can turn it into false.
        if (!googleBilling.isReady) throw BillingNotInitializedException()
        applicationScope.launch {
            val receipt = storage.receipt
            // A stored receipt is validated by sending it; without one, existing payments are
            // fetched instead. block is invoked from the IO coroutine, not the main thread.
            val result = if (receipt.isNullOrBlank()) updatePayments()
            else execSendReceipt(listOf(receipt))
            block?.invoke(result)
        }
    }

    internal suspend fun execSendReceipt(receipts: List<String>): Boolean {
        // Same mapping as setUserProperties, except the body is decoded as ReceiptResponse.
        val res = if (!appContext.isNetworkAvailable()) NetState.NotAvailableConnection()
        else {
            try {
                val response = apiManager.client.run {
                    sendReceipt(ReceiptRequest.build(storage, receipts))
                }
                if (response.isSuccessful) {
                    val answer = response.body()
                    if (answer == null) NetState.Error.unrecognized
                    else if (answer.isSuccess()) {
                        val body = answer.body
                        if (body == null) NetState.Result(null)
                        else {
                            try {
                                NetState.Result(
                                    Gson().fromJson(
                                        body.toString(),
                                        ReceiptResponse::class.java
                                    )
                                )
                            } catch (_: JsonParseException) {
                                // A body that fails to decode is kept raw. It still counts as
                                // success below, but no payment data is saved.
                                NetState.Result(body)
                            }
                        }
                    } else NetState.Error(answer.code, answer.message)
                } else NetState.Error(response.code(), response.message())
            } catch (_: JsonSyntaxException) {
                NetState.Error.unexpected
            } catch (_: SocketTimeoutException) {
                NetState.Error.timeout
            } catch (_: ConnectException) {
                NetState.Error.unrecognized
            } catch (_: UnknownHostException) {
                NetState.Error.unexpected
            } catch (_: IOException) {
                NetState.Error.unrecognized
            }
        }

        if (res is NetState.Result<*>) {
            val data = res.data
            // Only a decoded ReceiptResponse triggers a device-data upload and saves payment data.
            // A null body returns true with storage unchanged.
            if (data is ReceiptResponse) {
                logging.info("Received internal_user_id. Save the user information!")
                val params = storage.shortDeviceData.toMutableMap()
                if (storage.pushNotificationToken != null)
                    params.putAll(storage.pushTokenData)
                // The trailing lambda selects the callback overload, so this upload is launched
                // separately and neither awaited nor checked.
                setUserProperties(params) {}
                storage.setPaymentsData(data)
            }
            return true
        }
        return false
    }

    /**
     * block runs on an IO thread; callers that touch UI post to Main themselves.
     */
    private fun updatePayments(block: (Boolean) -> Unit): Job = applicationScope.launch {
        block(updatePayments())
    }

    private suspend fun updatePayments(): Boolean {
        // Same mapping as execSendReceipt, but the payments come from a fetch rather than a
        // receipt upload.
        val res = if (!appContext.isNetworkAvailable()) NetState.NotAvailableConnection()
        else {
            try {
                val response = apiManager.client.run {
                    getPayments(BaseRequest.build(storage))
                }
                if (response.isSuccessful) {
                    val answer = response.body()
                    if (answer == null) NetState.Error.unrecognized
                    else if (answer.isSuccess()) {
                        val body = answer.body
                        if (body == null) NetState.Result(null)
                        else {
                            try {
                                NetState.Result(
                                    Gson().fromJson(
                                        body.toString(),
                                        ReceiptResponse::class.java
                                    )
                                )
                            } catch (_: JsonParseException) {
                                NetState.Result(body)
                            }
                        }
                    } else NetState.Error(answer.code, answer.message)
                } else NetState.Error(response.code(), response.message())
            } catch (_: JsonSyntaxException) {
                NetState.Error.unexpected
            } catch (_: SocketTimeoutException) {
                NetState.Error.timeout
            } catch (_: ConnectException) {
                NetState.Error.unrecognized
            } catch (_: UnknownHostException) {
                NetState.Error.unexpected
            } catch (_: IOException) {
                NetState.Error.unrecognized
            }
        }

        // Any Result counts as success, including a null body or one that failed to decode.
        val isOk = res is NetState.Result<*>

        if (isOk) {
            res.data?.let {
                if (it is ReceiptResponse) storage.setPaymentsData(it)
            }
            // Device data is re-sent after every successful fetch, launched without waiting for
            // its result.
            setUserProperties(storage.shortDeviceData) {}
        }

        return isOk
    }


    // Service methods

    private fun raiseExceptionUnregisteredClient() {
        // Reads storage, so before init this throws UninitializedPropertyAccessException rather
        // than NotRegisteredException.
        if (!isAppRegistered) throw NotRegisteredException()
    }

    companion object {
        // Script that returns the markup of the loaded page
        internal const val ACTION_GET_WEB_CONTENT =
            "(function() { return document.getElementsByTagName('html')[0].innerHTML; })();"
        /**
         * Property key under which setUserID sends the external ID.
         */
        private const val EXTERNAL_USER_ID = "external_id"

        /**
         * Volatile so a fully built instance written inside the lock is seen by threads reading it
         * outside the lock.
         */
        @Volatile
        private var instance: OtterAnalyticsClient? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * each creating an instance.
         */
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: OtterAnalyticsClient().also { instance = it }
        }
    }
}
