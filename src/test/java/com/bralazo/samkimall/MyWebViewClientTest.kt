/*
 * Tests the WebViewClient MainActivity installs: its page-finished hook and its URL routing. open
 * builds a main-frame GET request with a user gesture and passes it to shouldOverrideUrlLoading.
 * Every case shown expects true, so the client handles the URL itself, either by loading it in the
 * WebView or by starting another activity. The push-token test advances the main looper by exact
 * amounts to pin down the delay.
 */
package com.bralazo.samkimall

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyWebViewClientTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun client() = shadowOf(activity.mainWebView).webViewClient

    private fun loadedUrl() = shadowOf(activity.mainWebView).lastLoadedUrl

    /**
     * A minimal request shaped like a user tap on a top-level link.
     */
    private fun open(url: String) = client().shouldOverrideUrlLoading(activity.mainWebView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun firstPageGetsThePushTokenFiveSecondsLater() {
        val token = FirebaseMessaging.getInstance().token.result
        // After 4999 ms the WebView still shows SERVER_URL; one more millisecond, making 5000,
        // loads set_fcm_token with 'android' and the token.
        client().onPageFinished(activity.mainWebView, MyConstants.SERVER_URL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertEquals(MyConstants.SERVER_URL, loadedUrl())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("javascript:set_fcm_token('android', '$token');", loadedUrl())

        val next = "https://www.store.example/goods/list"
        // A second finished page, even after 10 s, loads no script, so the token is sent only
        // after the first page.
        activity.mainWebView.loadUrl(next)
        client().onPageFinished(activity.mainWebView, next)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(next, loadedUrl())
    }

    @Test
    fun webAndScriptLinksLoadInTheSameWebView() {
        // http, https and javascript: URLs are all loaded into the same WebView, not handed to
        // another app.
        for (url in listOf("http://www.store.example/a", "https://www.store.example/b", "javascript:history.back();")) {
            assertTrue(open(url))
            assertEquals(url, loadedUrl())
        }
    }

    @Test
    fun intentLinkOpensItsDataInAnotherApp() {
        assertTrue(open("intent://pay?order=3#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("ispmobile://pay?order=3"), started.data)
    }

    @Test
    fun intentLinkThatNoAppTakesOpensTheStorePage() {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        // With checkActivities on, starting the ispmobile intent fails because nothing handles it,
        // and the client is expected to open the market details page for the package named in the
        // link.
        shadowOf(activity.application).checkActivities(true)

        assertTrue(open("intent://pay?order=3#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(market.data, started.data)

        // An intent link with only a package and no data falls back to the same store page.
        assertTrue(open("intent:#Intent;package=kvp.jjy.MispAndroid320;end"))
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)
    }
}
