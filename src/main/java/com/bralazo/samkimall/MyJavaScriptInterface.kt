/*
 * Exposes methods that the page's JavaScript can call, and returns the FCM token to the page by
 * running a JavaScript call in the main WebView.
 */
package com.bralazo.samkimall

import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.lang.ref.WeakReference

class MyJavaScriptInterface(private val mainActivity: MainActivity) {
    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(getActivityReference(), toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun get_fcm_token() {
        // Throws NullPointerException when the activity is gone or has no token, because the
        // result is forced non-null.
        val token = getActivityReference()?.getFcmToken()
        sendTokenToWeb(token!!)
    }

    private var mWeakActivityRef = WeakReference(mainActivity)

    private fun getActivityReference(): MainActivity? {
        var activity: MainActivity? = null
        if (mWeakActivityRef.get() != null) {
            activity = mWeakActivityRef.get()
        }
        return activity
    }

    /**
     * Bound to the looper of the thread that constructs this object, so it must be created on the
     * UI thread.
     */
    private val handler = Handler()
    fun getHandler(): Handler {
        return handler
    }

    /**
     * JavaScript bridge calls arrive on a WebView background thread, so the script load is posted
     * to the handler rather than run here.
     */
    fun sendTokenToWeb(token: String) {
        val postFCMTokenData = Runnable {
            val url = "javascript:set_fcm_token('$token');"
            Log.d("MyJavaScriptInterface", "url=[$url]=------------------")
            getActivityReference()?.mainWebView?.loadUrl(url)
        }
        handler.post(postFCMTokenData)
    }

}
