/*
 * Exercises the WebChromeClient MainActivity installs, covering file choosing, popup windows and
 * JavaScript dialogs. File-chooser tests call onShowFileChooser with fixed image-only params, take
 * the chooser intent that was started for a result, and feed a result back through the activity
 * shadow; the callback stores what the page receives in picked. Popup tests pass a
 * WebViewTransport message to onCreateWindow, read the new WebView after the looper runs, and
 * inspect the latest dialog. Dialog tests press the AlertDialog's buttons or back and check the
 * JsResult.
 */
package com.bralazo.samkimall

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyWebChromeClientTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var chrome: WebChromeClient

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        chrome = shadowOf(activity.mainWebView).webChromeClient
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Last value handed to the file-chooser callback; tests seed it with an empty array so a later
     * null shows the callback ran with null.
     */
    private var picked: Array<Uri>? = null

    /**
     * Asks for one image of any type without capture; createIntent gives GET_CONTENT, yet the
     * chooser the client starts is expected to wrap ACTION_PICK.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * The client must return true to take the request; the chooser intent is returned so
     * receiveResult can be matched to that request.
     */
    private fun chooseFile(): Intent {
        assertTrue(chrome.onShowFileChooser(activity.mainWebView, ValueCallback { picked = it }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndHandsThePickedImageToThePage() {
        // Registering a handler for ACTION_IMAGE_CAPTURE lets a camera intent resolve, so the
        // chooser carries exactly one initial intent for it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        })
        val chooser = chooseFile()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        val image = Uri.parse("content://media/external/images/media/42")
        // A gallery result carries its URI in data, and the page gets it as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked)

        // A camera result may come back with no intent or an empty one; either way the page gets
        // the file named in the camera intent's EXTRA_OUTPUT, compared by path.
        for (cameraResult in listOf(null, Intent())) {
            val again = chooseFile()
            val photo = (again.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
                .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            shadowOf(activity).receiveResult(again, Activity.RESULT_OK, cameraResult)
            assertEquals(photo.path, picked!!.single().path)
        }
    }

    @Test
    fun cancelledFileChoiceGivesThePageNull() {
        picked = arrayOf()
        shadowOf(activity).receiveResult(chooseFile(), Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun resultReachingTheScreenRebuiltMeanwhileIsDropped() {
        val chooser = chooseFile()
        // recreate replaces the activity, so a result delivered to the new instance for the old
        // instance's request never reaches the earlier callback and picked stays null.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/42")))
        assertNull(picked)
    }

    @Test
    fun chooserThatCannotStartGivesThePageNull() {
        // checkActivities(true) makes starting an unresolvable intent fail; the client still
        // returns true but hands the callback null straight away.
        shadowOf(activity.application).checkActivities(true)
        picked = arrayOf()
        assertTrue(chrome.onShowFileChooser(activity.mainWebView, ValueCallback { picked = it }, params))
        assertNull(picked)
    }

    /**
     * onCreateWindow must return true and fill the transport; the message targets a main-looper
     * Handler, so idle() delivers it before the transport's WebView is read.
     */
    private fun openPopup(): WebView {
        val transport = activity.mainWebView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(activity.mainWebView, false, true, message))
        idle()
        return transport.webView
    }

    @Test
    fun popupOpensInAFullScreenDialogAndClosesOnWindowClose() {
        val popup = openPopup()
        assertNotSame(activity.mainWebView, popup)
        val window = ShadowDialog.getLatestDialog().window!!
        // The popup is the content root of the dialog window, which is stretched to MATCH_PARENT
        // in both directions to fill the screen.
        assertSame(window.decorView, popup.rootView)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.attributes.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.attributes.height)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Calling onCloseWindow on the popup's own chrome client, as window.close() in the page
        // would, dismisses the dialog.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun popupWithoutHistoryClosesOnBack() {
        openPopup()
        // With no history, a key-down alone is enough to dismiss the popup dialog.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun popupWithHistoryGoesBackOncePerPress() {
        val popup = openPopup()
        for (page in listOf("a", "b", "c")) shadowOf(popup).pushEntryToHistory("https://www.store.example/$page")
        // With three entries, one full down-and-up press calls goBack exactly once and leaves the
        // dialog open.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun alertShowsTheMessageAndOkConfirms() {
        var confirmed = false
        // Records the outcome handed to the result; it.result is true only once the alert is
        // confirmed.
        val result = JsResult { confirmed = it.result }
        chrome.onJsAlert(activity.mainWebView, MyConstants.SERVER_URL, "품절된 상품입니다.", result)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("품절된 상품입니다.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click handling queued by the OK button before confirmed is checked.
        idle()
        assertTrue(confirmed)
    }

    @Test
    fun confirmCancelOrBackCancels() {
        val result = JsResult { }
        chrome.onJsConfirm(activity.mainWebView, MyConstants.SERVER_URL, "삭제하시겠습니까?", result)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(result).wasCancelled())

        val dismissed = JsResult { }
        chrome.onJsConfirm(activity.mainWebView, MyConstants.SERVER_URL, "삭제하시겠습니까?", dismissed)
        // Backing out of the dialog must cancel the result too, the same as pressing the negative
        // button.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertTrue(shadowOf(dismissed).wasCancelled())
    }
}
