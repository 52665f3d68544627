/*
 * Fetches the object MainActivity registers under the script name "Android" and calls its methods
 * as page script would. The token test runs the main looper and then expects the page's
 * set_fcm_token called with the current FirebaseMessaging token. The toast test checks that the
 * given text is shown unchanged.
 */
package com.bralazo.samkimall

import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyJavaScriptInterfaceTest {
    private lateinit var activity: MainActivity
    private lateinit var android: MyJavaScriptInterface

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        android = shadowOf(activity.mainWebView).getJavascriptInterface("Android") as MyJavaScriptInterface
    }

    @Test
    fun pageAsksForThePushToken() {
        android.get_fcm_token()
        // Running queued main-thread tasks lets the loadUrl made from the token callback happen
        // before the assertion; here set_fcm_token gets the token alone, unlike the two-argument
        // call made after a page finishes.
        shadowOf(Looper.getMainLooper()).idle()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("javascript:set_fcm_token('$token');", shadowOf(activity.mainWebView).lastLoadedUrl)
    }

    @Test
    fun pageShowsAToast() {
        android.showToast("장바구니에 담았습니다.")
        assertEquals("장바구니에 담았습니다.", ShadowToast.getTextOfLatestToast())
    }
}
