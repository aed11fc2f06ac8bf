// Stand-in for the WebView engine's part. Robolectric's WebView loads nothing and never answers
// evaluateJavascript; this fetches the page that the web view was asked to load and answers its
// client as a WebView would.
package stubs

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.URL

object WebViewEngine {

    /**
     * Loads the last URL of each web view in [container]: calls its client's onPageFinished, then
     * hands the page's markup to the script callback as the JSON string a WebView gives. When the
     * fetch fails the client hears onReceivedError first, and no script is answered.
     */
    fun loadPages(container: ViewGroup) {
        (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<WebView>().forEach { load(it) }
    }

    private fun load(webView: WebView) {
        val shadow = shadowOf(webView)
        val url = shadow.lastLoadedUrl ?: return
        val client = shadow.webViewClient
        val page = try {
            URL(url).readText()
        } catch (e: IOException) {
            // Every failed fetch, an HTTP error status included, reaches onReceivedError as
            // ERROR_CONNECT, while a WebView reports error statuses through onReceivedHttpError
            // and gives a code for the actual cause.
            client.onReceivedError(webView, request(url), error(e))
            client.onPageFinished(webView, url)
            return
        }
        // Unlike a WebView, the client never hears onPageStarted before onPageFinished.
        client.onPageFinished(webView, url)
        // The library's script returns the html element's innerHTML.
        val inner = Regex("(?is)<html[^>]*>(.*)</html>").find(page)?.groupValues?.get(1)
            ?: "<head></head><body>$page</body>"
        shadow.lastEvaluatedJavascriptCallback?.onReceiveValue(Gson().toJson(inner))
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(e: IOException) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = e.toString()
    }
}
