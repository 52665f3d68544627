/*
 * Starts WebView-triggered file downloads through the system DownloadManager for MainActivity,
 * which it holds only weakly. onDownloadStart builds a request that carries the page's cookies,
 * user agent and referer, names the file from the URL, Content-Disposition and MIME type, saves it
 * to the public Downloads folder and enqueues it. If any step throws and write-storage permission
 * is missing, it asks for that permission instead.
 */
package com.bralazo.samkimall

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class MyDownloadListener(mainActivity: MainActivity) : DownloadListener {
    /**
     * Request code passed to requestPermissions, which hands it back to the activity's
     * permission-result callback.
     */
    private val PERMISSION_STORAGE = 330
    companion object {
        private const val TAG = "MyDownloadListener"
    }

    /**
     * Weak, so this listener does not keep a destroyed activity from being garbage-collected.
     */
    private var mWeakActivityRef = WeakReference(mainActivity)
    private fun getActivityReference(): MainActivity? {
        var activity: MainActivity? = null
        if (mWeakActivityRef.get() != null) {
            activity = mWeakActivityRef.get()
        }
        return activity
    }
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // With no live activity there is no context for the system service or toasts, so the
        // download is dropped without notice.
        val activity = getActivityReference() ?: return
        try {
            Log.println(Log.VERBOSE, TAG, "--------------url=[${url}]=------")
            val request = DownloadManager.Request(Uri.parse(url))
            Log.println(Log.VERBOSE, TAG, "--------------mimetype=[${mimetype}]=------")
            Log.println(Log.VERBOSE, TAG, "--------------length=[${contentLength}]=------")

            request.setMimeType(mimetype);

            // Copies the WebView's cookies for this URL so the download manager's separate HTTP
            // request carries the same session as the page.
            val cookies = CookieManager.getInstance().getCookie(url)
            Log.println(Log.VERBOSE, TAG, "--------------aaa------")
            request.addRequestHeader("Cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.addRequestHeader("Referer", url)
            request.setDescription("Downloading file ...")

            // Takes the name from Content-Disposition when present, else from the URL path, with
            // an extension matched to the MIME type.
            val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
            Log.println(Log.VERBOSE, TAG, "--------------bbb------")
            Log.println(Log.VERBOSE, TAG, "--------------title=[${filename}]=------")
            request.addRequestHeader("User-Agent", userAgent)
            request.addRequestHeader("Referer", "https://www.shop.example/member/landing")
            request.setDescription("Downloading file ...")
            request.setTitle(filename)

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Can throw when the public Downloads directory is unavailable, which sends control to
            // the catch below.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            Toast
                .makeText(activity, "다운로드를 시작합니다.", Toast.LENGTH_LONG)
                .show()
        } catch (e: Exception) {
            Log.println(Log.VERBOSE, TAG, "--------------error=[${e}]=------")
            // Any failure is treated as a possible permission problem; when permission is missing
            // the user is asked for it, but this download is not retried here.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.println(Log.VERBOSE, TAG, "--------------ddd------")
                Toast.makeText(activity, "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show()
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_STORAGE
                )
            }
            Log.println(Log.VERBOSE, TAG, "--------------eee------")
        }

    }
}
