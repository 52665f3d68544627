/*
 * Drives MainActivity under Robolectric and checks what its main WebView loads at launch, when new
 * intents arrive, and how the back key behaves. Each test builds the activity through launch and
 * reads the WebView shadow's last loaded URL. Tests that send several intents reuse one
 * controller, so each newIntent reaches the same live activity and is compared with what the
 * previous one loaded. Payment-app returns are seen as javascript: URLs loaded into the page, and
 * back presses are sent as a down and up key pair.
 */
package com.bralazo.samkimall

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the first page has been
     * requested before a test reads it; the default empty Intent carries no extras.
     */
    private fun launch(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The shadow records the argument of the latest loadUrl call, so after a script is run this
     * returns the javascript: URL rather than the page address.
     */
    private fun loadedUrl(activity: MainActivity) = shadowOf(activity.mainWebView).lastLoadedUrl

    /**
     * Sends key down then key up, in the order a real press produces, so a handler listening on
     * either event sees the press.
     */
    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startsOnTheLandingPageWithJavaScriptAndTheAppUserAgent() {
        val activity = launch().get()
        assertEquals(MyConstants.SERVER_URL, loadedUrl(activity))
        assertTrue(activity.mainWebView.settings.javaScriptEnabled)
        assertTrue(activity.mainWebView.settings.userAgentString.endsWith(" Android"))
    }

    @Test
    fun startsOnTheWebLinkThatItIsGiven() {
        val link = "https://www.store.example/goods/view?no=7"
        assertEquals(link, loadedUrl(launch(Intent().putExtra("link", link)).get()))
    }

    @Test
    fun startsOnTheLandingPageWhenTheLinkIsNoWebLink() {
        // Both an ftp link and an empty string fall back to SERVER_URL, so only web links are
        // opened; each pass launches a fresh activity.
        for (link in listOf("ftp://host/file", "")) {
            assertEquals(MyConstants.SERVER_URL, loadedUrl(launch(Intent().putExtra("link", link)).get()))
        }
    }

    @Test
    fun notificationOpensItsWebLinkOnly() {
        val controller = launch()
        val link = "https://www.store.example/event/12"
        // The first notification with an https link is loaded; the loop then sends an empty link
        // and a market: link and expects the page to stay on the event link, so neither is loaded.
        controller.newIntent(Intent().putExtra("type", "notification").putExtra("link", link))
        assertEquals(link, loadedUrl(controller.get()))
        for (other in listOf("", "market://details?id=com.example")) {
            controller.newIntent(Intent().putExtra("type", "notification").putExtra("link", other))
            assertEquals(link, loadedUrl(controller.get()))
        }
    }

    @Test
    fun paymentAppReturnCallsThePageForItsResult() {
        val controller = launch()
        val isp = "ISP 커스텀스키마를 넣어주세요"
        // Each result query maps to one page function: success to doPostProcess, cancel to
        // doCancelProcess and fail to doNoteProcess; the paypin entry shows a second scheme prefix
        // also reaching doPostProcess on success.
        val expected = mapOf(
            "$isp?result=success" to "javascript:doPostProcess();",
            "$isp?result=cancel" to "javascript:doCancelProcess();",
            "$isp?result=fail" to "javascript:doNoteProcess();",
            "paypin 커스텀스키마를 넣어주세요?result=success" to "javascript:doPostProcess();",
        )
        for ((data, script) in expected) {
            // An ACTION_VIEW intent with the return URI arrives through newIntent on the running
            // activity, as a return from another app would.
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(data)))
            assertEquals(script, loadedUrl(controller.get()))
        }
    }

    @Test
    fun backGoesBackInTheWebView() {
        val activity = launch().get()
        // Two history entries give the WebView a page to return to, so one back press calls goBack
        // once and the activity keeps running.
        shadowOf(activity.mainWebView).pushEntryToHistory(MyConstants.SERVER_URL)
        shadowOf(activity.mainWebView).pushEntryToHistory("https://www.store.example/goods/view?no=7")
        pressBack(activity)
        assertEquals(1, shadowOf(activity.mainWebView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backTwiceAtTheStartLeavesTheApp() {
        val activity = launch().get()
        // With no history, the first press only shows the exit-warning toast; the second press
        // finishes the activity.
        pressBack(activity)
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }
}
