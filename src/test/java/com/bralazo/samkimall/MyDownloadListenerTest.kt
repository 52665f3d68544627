/*
 * Checks the download listener MainActivity attaches to its WebView by calling it directly and
 * inspecting the shadow DownloadManager. An https URL becomes one enqueued request titled with the
 * filename taken from the Content-Disposition header, followed by a start toast. A blob: URL
 * enqueues nothing and asks for storage permission instead.
 */
package com.bralazo.samkimall

import android.Manifest
import android.app.DownloadManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyDownloadListenerTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The disposition names catalog.pdf, which the first test expects as the request title; the
     * user agent, MIME type and the 2048 length go unchecked.
     */
    private fun download(url: String) = shadowOf(activity.mainWebView).downloadListener
        .onDownloadStart(url, "Mozilla/5.0 Android", "attachment; filename=\"catalog.pdf\"", "application/pdf", 2048)

    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun downloadIsEnqueuedUnderItsFileName() {
        download("https://www.store.example/files/download?id=5")
        assertEquals(1, downloads().requestCount)
        assertEquals("catalog.pdf", shadowOf(downloads().getRequest(0)).title)
        assertEquals("다운로드를 시작합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadThatCannotBeRequestedAsksForStorage() {
        // DownloadManager.Request takes only http and https URIs, so a blob: URL leaves
        // requestCount at 0 and a WRITE_EXTERNAL_STORAGE request is expected in its place.
        download("blob:https://www.store.example/5")
        assertEquals(0, downloads().requestCount)
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
