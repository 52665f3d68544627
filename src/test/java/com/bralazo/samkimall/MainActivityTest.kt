package com.bralazo.samkimall

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun loadedUrl(activity: MainActivity) = shadowOf(activity.mainWebView).lastLoadedUrl

    @Test
    fun startsOnTheLandingPageWithJavaScriptAndTheAppUserAgent() {
        val activity = launch()
        assertEquals(MyConstants.SERVER_URL, loadedUrl(activity))
        assertTrue(activity.mainWebView.settings.javaScriptEnabled)
        assertTrue(activity.mainWebView.settings.userAgentString.endsWith(" Android"))
    }

    @Test
    fun startsOnTheWebLinkThatItIsGiven() {
        val link = "https://www.store.example/goods/view?no=7"
        assertEquals(link, loadedUrl(launch(Intent().putExtra("link", link))))
    }

    @Test
    fun startsOnTheLandingPageWhenTheLinkIsNoWebLink() {
        for (link in listOf("ftp://host/file", "")) {
            assertEquals(MyConstants.SERVER_URL, loadedUrl(launch(Intent().putExtra("link", link))))
        }
    }
}
