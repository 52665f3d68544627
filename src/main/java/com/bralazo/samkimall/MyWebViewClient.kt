/*
 * Controls navigation in the app's WebView. Web and javascript: URLs stay inside it. Any other
 * scheme is parsed as an Android intent URI and handed to an external app, with a fallback to that
 * app's store page when nothing can open it. The first finished page load makes the activity send
 * the FCM token, and the context must be a MainActivity or both overrides throw
 * ClassCastException.
 */
package com.bralazo.samkimall

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URISyntaxException

class MyWebViewClient(private val context: Context) : WebViewClient() {
    /**
     * Guards the token push so it runs once per client instance, not on every later page load.
     */
    private var onpagefinished = false
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.e("MyWebViewClient", "===MyWebViewClient onPageFinished called..............----------------url=[$url]=-----------")
        if (onpagefinished) return
        onpagefinished = true
        (context as MainActivity).sendFcmToken()
    }

    /**
     * Returning the default lets the WebView fetch every resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading( view: WebView?, request: WebResourceRequest?): Boolean {
        Log.d("MyWebViewClient", "shouldOverrideUrlLoading called request?.url=[${request?.url}]=--------------------AAAA")
        val activity = (context as MainActivity)
        val url = request?.url.toString()
        // Loading the URL manually and returning true keeps these navigations inside this WebView.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
            Log.e("MyWebViewClient", "----------------------------------------------------------ggg---")
            view?.loadUrl(url)
            return true
        } else {
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                Log.e("MyWebViewClient", "----------------------------------------------------------aaa---")
                Log.e("MyWebViewClient", "${intent.dataString}")
                activity.startActivity(Intent(Intent.ACTION_VIEW, intent.data))
                return true
            } catch (e: ActivityNotFoundException) {
                Log.e("MyWebViewClient", "----------------------------------------------------------bbb---")
                Log.e("MyWebViewClient", e.toString())
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    val packageName = intent.getPackage()
                    Log.e("MyWebViewClient", "----------------------------------------------------------ccc---")
                    // A URI without a package makes this throw, and the generic catch below
                    // absorbs it.
                    Log.e("MyWebViewClient", packageName!!)
                    if (packageName != "") {
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        } catch (e: java.lang.Exception) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                        }
                    }
                    return true
                } catch (e: java.lang.Exception) {
                    Log.e("MyWebViewClient", "----------------------------------------------------------ddd---")
                    Log.e("MyWebViewClient", e.toString())
                    return true
                }
            } catch (e: URISyntaxException) {
                Log.e("MyWebViewClient", "----------------------------------------------------------eee---")
                // Every branch returns true, so the WebView itself never tries to load a non-web
                // scheme.
                return true
            }
        }
    }
}
