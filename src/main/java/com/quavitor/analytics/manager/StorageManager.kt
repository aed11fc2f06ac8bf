/*
 * Persists an analytics client's identity, device locale data, receipt and purchase state in one
 * private SharedPreferences file, holding each value both in memory and on disk. Each stored
 * property reads its key once, when the instance is constructed. Each setter writes the new value
 * back with an asynchronous edit. Instances come from build, which can run a Builder block to
 * change the file name. Callers run init first, setInstallationApp once registration succeeds, and
 * setPaymentsData whenever a receipt response arrives.
 */
package com.quavitor.analytics.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quavitor.analytics.core.ClientHelper
import com.quavitor.analytics.core.getCurrentLocale
import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription
import com.quavitor.analytics.network.models.client.StoreProductPrice
import com.quavitor.analytics.network.models.client.UsedProducts
import com.quavitor.analytics.network.models.response.ReceiptResponse
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Currency

internal class StorageManager private constructor(
    private val context: Context,
    val apiKey: String,
    val analyticsUrl: String,
    private val prefPath: String,
) {
    /**
     * Although lazy, the file is opened during construction, because the property initializers
     * below read it.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(prefPath, Context.MODE_PRIVATE)
    }

    /**
     * Keys join prefPath, an underscore and a constant that itself starts with an underscore; with
     * package com.app and the default prefPath this key is
     * com.app_otter_scale_prefs__first_init_app. It reads true until setInstallationApp has run.
     */
    private var isFirstInitApp: Boolean = prefs.getBoolean(prefPath + "_" + ARGS_INIT_APP, true)
        set(value) {
            field = value
            // Stores false whatever value is assigned; setInstallationApp is the only caller and
            // assigns false.
            prefs.edit {
                putBoolean(prefPath + "_" + ARGS_INIT_APP, false)
            }
        }

    private var isInstallationRegistered: Boolean =
        prefs.getBoolean(prefPath + "_" + ARGS_REGISTERED_APP, false)
        set(value) {
            field = value
            // Stores true whatever value is assigned; only setInstallationApp assigns it.
            prefs.edit {
                putBoolean(prefPath + "_" + ARGS_REGISTERED_APP, true)
            }
        }

    /**
     * Only init assigns this, and only when it is null or blank, so a generated ID carries over to
     * later launches.
     */
    var anonymousUserID: String? = prefs.getString(prefPath + "_" + ARGS_ANONYMOUS_USER, null)
        private set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_ANONYMOUS_USER, value)
            }
        }

    var externalUserID: String? = prefs.getString(prefPath + "_" + ARGS_EXTERNAL_USER, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_EXTERNAL_USER, value)
            }
        }

    var internalUserID: String? = prefs.getString(prefPath + "_" + ARGS_INTERNAL_USER, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_INTERNAL_USER, value)
            }
        }

    var userID: String? = prefs.getString(prefPath + "_" + ARGS_USER_ID, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_USER_ID, value)
            }
        }

    /**
     * The getter reads the stored value on every access, so the backing field is written but never
     * returned; an unset key yields an empty string.
     */
    var locale: String = ""
        get() = prefs.getString(prefPath + "_" + ARGS_DEVICE_LOCALE, "")!!
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_DEVICE_LOCALE, value)
            }
        }

    var currency: String = ""
        get() = prefs.getString(prefPath + "_" + ARGS_DEVICE_CURRENCY, "")!!
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_DEVICE_CURRENCY, value)
            }
        }

    var country: String = ""
        get() = prefs.getString(prefPath + "_" + ARGS_DEVICE_COUNTRY, "")!!
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_DEVICE_COUNTRY, value)
            }
        }

    var receipt: String? = prefs.getString(prefPath + "_" + ARGS_RECEIPT, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_RECEIPT, value)
            }
        }

    /**
     * Gson returns null for the missing key on a fresh install, so this starts as null; the setter
     * stores the list as JSON.
     */
    var lastProducts: List<StoreProductPrice>? =
        Gson().fromJson<List<StoreProductPrice>>(
            prefs.getString(prefPath + "_" + ARGS_LAST_PRODUCT, null),
            object : TypeToken<List<StoreProductPrice>>() {}.type,
        )
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_LAST_PRODUCT, Gson().toJson(value))
            }
        }

    var userPaymentDate: String? = prefs.getString(prefPath + "_" + ARGS_PAYMENT_DATE, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_PAYMENT_DATE, value)
            }
        }

    var userValidDate: String? = prefs.getString(prefPath + "_" + ARGS_VALID_PAYMENT_DATE, null)
        set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_VALID_PAYMENT_DATE, value)
            }
        }

    /**
     * This property and the two below have private setters, so setPaymentsData is their only
     * writer.
     */
    var usedProducts: UsedProducts? =
        Gson().fromJson<UsedProducts>(
            prefs.getString(prefPath + "_" + ARGS_USED_PRODUCTS, null),
            object : TypeToken<UsedProducts>() {}.type,
        )
        private set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_USED_PRODUCTS, Gson().toJson(value))
            }
        }

    var subscriptions: ReceiptSubscription<ProductDetail>? =
        Gson().fromJson<ReceiptSubscription<ProductDetail>>(
            prefs.getString(prefPath + "_" + ARGS_SUBSCRIPTIONS, null),
            object : TypeToken<ReceiptSubscription<ProductDetail>>() {}.type,
        )
        private set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_SUBSCRIPTIONS, Gson().toJson(value))
            }
        }

    var nonConsumables: ReceiptSubscription<OtterProduct>? =
        Gson().fromJson<ReceiptSubscription<OtterProduct>>(
            prefs.getString(prefPath + "_" + ARGS_NON_CONSUMABLES, null),
            object : TypeToken<ReceiptSubscription<OtterProduct>>() {}.type,
        )
        private set(value) {
            field = value
            prefs.edit {
                putString(prefPath + "_" + ARGS_NON_CONSUMABLES, Gson().toJson(value))
            }
        }

    var pushNotificationToken: String? =
        prefs.getString(prefPath + "_" + ARGS_PUSH_NOTIFICATION_TOKEN, null)
        set(value) {
            field = value
            prefs.edit {
                putString(
                    prefPath + "_" + ARGS_PUSH_NOTIFICATION_TOKEN,
                    value,
                )
            }
        }

    /**
     * Built from the three stored locale values, which stay empty strings until init has run while
     * the first-init flag is set.
     */
    val shortDeviceData: Map<String, String>
        get() = mapOf(
            "currency" to currency,
            "store_country" to country,
            "locale" to locale,
        )

    val pushTokenData: Map<String, String>
        get() {
            // A missing token is sent as an empty string instead of leaving the key out.
            return mapOf("firebase_notification_key" to (pushNotificationToken.orEmpty()))
        }

    /**
     * True only after setInstallationApp, since both flags change there and nowhere else.
     */
    val clientInitialized: Boolean
        get() = !isFirstInitApp && isInstallationRegistered

    /**
     * The anonymous ID is generated at most once, while country, locale and currency are re-read
     * from the device on every call until setInstallationApp clears the first-init flag.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun init() {
        if (anonymousUserID.isNullOrBlank()) {
            anonymousUserID = ClientHelper.generateAnonUserId()
        }

        if (isFirstInitApp) {
            val currentLocale = context.getCurrentLocale()
            country = currentLocale.country
            locale = currentLocale.language
            // Currency.getInstance throws IllegalArgumentException when the locale's country is
            // not a supported ISO 3166 code, for example an empty country.
            currency = Currency.getInstance(currentLocale).currencyCode
        }
    }

    fun setInstallationApp() {
        // Both assignments are needed for clientInitialized to become true; their order does not
        // affect it.
        isInstallationRegistered = true
        isFirstInitApp = false
    }

    /**
     * Fields other than the external ID are overwritten even when the response holds null;
     * putString with null removes the key, so the next construction reads null again.
     */
    fun setPaymentsData(data: ReceiptResponse) {
        // update internal user id
        internalUserID = data.internalUserID

        // update user id
        userID = data.userId

        // update external user id
        data.externalUserID?.let {
            // The external ID is kept when the response omits it, so a value set earlier through
            // the public setter is not erased.
            externalUserID = it
        }

        // update payment date
        userPaymentDate = data.userPaymentDate

        // update valid payment date
        userValidDate = data.userValidDate

        // update subscription list
        subscriptions = data.subscriptions

        // update non consumables list
        nonConsumables = data.nonConsumables

        // update used products
        usedProducts = data.usedProducts
    }

    companion object {
        /**
         * Each constant is appended after prefPath and an underscore, so renaming one leaves the
         * value stored under the old key unread.
         */
        private const val ARGS_INIT_APP = "_first_init_app"
        private const val ARGS_REGISTERED_APP = "_registered_app"
        private const val ARGS_ANONYMOUS_USER = "_anonymous_user_id"
        private const val ARGS_EXTERNAL_USER = "_external_user_id"
        private const val ARGS_INTERNAL_USER = "_internal_user_id"
        private const val ARGS_USER_ID = "_user_id"
        private const val ARGS_DEVICE_LOCALE = "_device_locale"
        private const val ARGS_DEVICE_CURRENCY = "_device_currency"
        private const val ARGS_DEVICE_COUNTRY = "_device_country"
        private const val ARGS_RECEIPT = "_available_receipt"
        private const val ARGS_LAST_PRODUCT = "_last_product"
        private const val ARGS_PAYMENT_DATE = "_user_payment_date"
        private const val ARGS_VALID_PAYMENT_DATE = "_user_valid_payment_date"
        private const val ARGS_PUSH_NOTIFICATION_TOKEN = "_push_notification_token"
        private const val ARGS_USED_PRODUCTS = "_otter_used_products"
        private const val ARGS_SUBSCRIPTIONS = "_otter_subscriptions"
        private const val ARGS_NON_CONSUMABLES = "_otter_non_consumables"

        /**
         * Builder takes analyticsUrl before the key, so the arguments are passed in that order
         * here.
         */
        fun build(
            context: Context,
            apiKey: String,
            analyticsUrl: String,
            block: (Builder.() -> Unit)? = null,
        ): StorageManager {
            return Builder(context, analyticsUrl, apiKey).apply {
                // The block runs before build, so any prefPath it sets is the one the new instance
                // opens.
                block?.invoke(this)
            }.build()
        }
    }

    /**
     * Maps the Builder's key to apiKey.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.key,
        builder.analyticsUrl,
        builder.prefPath,
    )

    internal class Builder(
        val context: Context,
        var analyticsUrl: String,
        val key: String,
    ) {
        // Changing this in the build block points every key at another file and changes each key's
        // prefix.
        var prefPath: String = context.packageName + "_otter_scale_prefs"

        fun build() = StorageManager(this)
    }
}
