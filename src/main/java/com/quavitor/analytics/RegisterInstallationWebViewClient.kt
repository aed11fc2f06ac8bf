/*
 * Finishes installation registration from a WebView's page load. A load error sets the shared
 * flag, which the page-finished handler checks first to stop early. Otherwise the page content is
 * read through JavaScript, and a 200 code marks the app installed and ends registration. Both
 * failure paths notify the client's listeners and run the callback.
 */
package com.quavitor.analytics

import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quavitor.analytics.core.logging
import kotlin.jvm.internal.Ref

class RegisterInstallationWebViewClient(
    private val hasError: Ref.BooleanRef,
    private val client: OtterAnalyticsClient,
    private val block: (() -> Unit)?,
    private val webView: WebView,
    private val skipCheckInstallation: Boolean,
    private val container: ViewGroup
) : WebViewClient() {

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
        // The flag is shared by reference, so the caller that made it also sees the failure.
        hasError.element = true
        error?.run { logging.severe("Installation registration error: ${description} -> ${errorCode}") }
        super.onReceivedError(view, request, error)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (hasError.element) {
            client.notifyListeners()
            block?.invoke()
            return
        }

        webView.evaluateJavascript(OtterAnalyticsClient.ACTION_GET_WEB_CONTENT) { s ->
            if (s!!.contains("\\\"_code\\\":200")) {
                client.storage.setInstallationApp()
                logging.info("Installation registration successfully completed")
                // With the skip flag set, the installation check is bypassed and registration ends
                // at once.
                if (!skipCheckInstallation) {
                    client.checkAvailableInstallation { client.endRegisterInstallation(container, webView, block) }
                } else {
                    client.endRegisterInstallation(container, webView, block)
                }
            } else {
                logging.info("Installation registration was not completed correctly")
                client.notifyListeners()
                block?.invoke()
            }
        }
    }
}
