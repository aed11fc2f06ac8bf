/*
 * Shared helpers for the analytics core: logging, hex and Base64 encoding, a locale resolved to
 * one with a currency, query strings, billing price and result checks, and network state.
 */
package com.quavitor.analytics.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.quavitor.analytics.OtterAnalyticsClient
import java.util.Currency
import java.util.Locale
import java.util.logging.Logger

internal val logging = Logger.getLogger(OtterAnalyticsClient::class.java.name)

/**
 * Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give "0aff".
 */
internal fun ByteArray.toHexString() = joinToString("") { byte -> "%02x".format(byte) }

/**
 * NO_WRAP keeps the output on one line, with no line breaks.
 */
internal fun ByteArray.encodeBase64String(): String = Base64.encodeToString(this, Base64.NO_WRAP)

internal fun String.toBase64(): String = this.toByteArray().encodeBase64String()

internal fun Context.getCurrentLocale(): Locale {
    val configuration = resources.configuration
    // From API 24 the first locale in the list is taken; older versions read the single
    // configuration locale.
    var locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        configuration.locales[0]
    } else {
        configuration.locale
    }
    try {
        // Check that the locale has a country usable for a currency
        Currency.getInstance(locale)
    } catch (e: IllegalArgumentException) {
        // A locale without a usable currency (no country, or a region such as 150) falls back to
        // US, whatever its language.
        locale = Locale.US
    } catch (e: NullPointerException) {
        // A null locale also falls back to US.
        locale = Locale.US
    }
    logging.warning("Current locale: $locale")
    return locale
}

/**
 * Pairs join as key=value with "&" in the map's iteration order, e.g. a=1 and b=2 give "a=1&b=2";
 * an empty map makes reduce throw.
 */
internal fun <K, V> HashMap<K, V>.toQueryParams(): String =
    map { "${it.key}=${it.value}" }.reduce { acc, s -> "$acc&$s" }

internal fun SkuDetails.getPriceNumber(): Float {
    // Micros divide by one million, so 1990000 gives 1.99.
    return priceAmountMicros / 1000000f
}

internal fun BillingResult?.isSuccess(): Boolean {
    // A null result counts as failure.
    return this != null && responseCode == BillingClient.BillingResponseCode.OK
}

@Suppress("deprecation")
@PublishedApi
internal fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network or no capabilities yields false; otherwise only Wi-Fi, cellular or
    // Ethernet transport counts as available.
    return cm.getNetworkCapabilities(cm.activeNetwork)?.run {
        when {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    } ?: false
}
