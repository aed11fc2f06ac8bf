package com.quavitor.analytics

import android.content.Context
import android.view.ViewGroup
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.quavitor.analytics.core.NotRegisteredException
import com.quavitor.analytics.core.models.Attribution
import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription
import com.quavitor.analytics.network.models.client.UsedProducts
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * OtterClient interface.
 */
interface IOtterClient {

    /**
     * Gets the anonymous user ID.
     */
    val anonymousUserID: String

    /**
     * Gets the internal user ID.
     */
    val internalUserID: String?

    /**
     * Gets the push notification token.
     */
    val pushNotificationToken: String?

    /**
     * Gets user ID.
     */
    val userID: String?

    /**
     * Gets the user payment date.
     */
    val userPaymentDate: String?

    /**
     * Gets the user valid date.
     */
    val userValidDate: String?

    /**
     * Returns true if the registration has been done.
     */
    val isAppRegistered: Boolean

    /**
     * Gets the payment status.
     */
    val isPaidAccessAvailable: Boolean

    /**
     * Gets the product subscriptions.
     */
    val subscriptions: ReceiptSubscription<ProductDetail>?

    /**
     * Gets the product inapps non consumibles.
     */
    val nonConsumables: ReceiptSubscription<OtterProduct>?

    /**
     * Get the product used.
     */
    val usedProducts: UsedProducts?

    /**
     * Method to set the onInit listener
     */
    fun addOnInitListener(listener: () -> Unit)

    /**
     * Returns true if the client is ready.
     */
    val isClientReady: Boolean

    /**
     * Initialize the client.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun init(context: Context, apiKey: String, analyticsUrl: String, block: (() -> Unit)? = null)

    /**
     * Register the installation.
     */
    fun registerInstallation(
        container: ViewGroup,
        androidID: String,
        firebaseAppInstanceId: String?,
        skipCheckInstallation: Boolean = false,
        block: (() -> Unit)? = null
    )

    /**
     * Set attribution to the user.
     */
    fun setAttribution(attribution: Attribution, block: ((Boolean) -> Unit)? = null)

    /**
     * Re initialize the OtterAnalytics client.
     */
    fun reInit(block: (() -> Unit)?)

    /**
     * Set the internal user ID.
     */
    @Throws(NotRegisteredException::class)
    fun setInternalUserID(userID: String, block: (Boolean) -> Unit)

    /**
     * Update user ID in the app.
     */
    fun setUserID(externalId: String, block: (Boolean) -> Unit)

    /**
     * Suspending form of setUserID. It returns the outcome as a Boolean instead of passing it to a
     * callback, so it can only be called from a coroutine.
     */
    suspend fun setUserID(externalId: String): Boolean

    /**
     * Save the needed information from the successful purchase to the OtterAnalytics.
     */
    fun savePurchase(purchaseJson: String, sku: String, price: Float, currency: String, block: (Boolean) -> Unit)

    /**
     * Suspending form of the raw savePurchase. It takes the purchase JSON, SKU, price and
     * currency, and returns the same Boolean the callback form reports.
     */
    suspend fun savePurchase(purchaseJson: String, sku: String, price: Float, currency: String): Boolean
    /**
     * Save the needed information from the successful purchase to the OtterAnalytics.
     */
    fun savePurchase(purchase: Purchase, detail: SkuDetails?, block: (Boolean) -> Unit)

    /**
     * Suspending form of the billing-library savePurchase. It takes a Purchase with its SkuDetails
     * and returns the outcome directly instead of through a callback.
     */
    suspend fun savePurchase(purchase: Purchase, detail: SkuDetails?): Boolean
    /**
     * Save the push notification token on the system.
     */
    fun setPushNotificationToken(pushToken: String, block: ((Boolean) -> Unit)? = null)

    /**
     * Set custom user properties.
     */
    fun setUserProperties(map: Map<String, Any>, block: (Boolean) -> Unit)

    /**
     * Sync data to the backend.
     */
    fun forceSync(includeValidation: Boolean = false, block: (Boolean) -> Unit)
}
