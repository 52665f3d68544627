/*
 * Hosts the app inside one WebView: onCreate configures settings, attaches MyWebViewClient, the
 * inner MyWebChromeClient, a JavaScript bridge named Android and a download listener, then loads
 * an http(s) link from the launch intent or MyConstants.SERVER_URL. An FCM token is fetched
 * asynchronously into mDeviceToken and later pushed into the page by sendFcmToken or read through
 * getFcmToken. Later intents either open a notification link or turn a payment app's VIEW callback
 * into calls of page JavaScript functions. MyWebChromeClient shows popups in fullscreen dialogs,
 * renders JS alerts and confirms natively, and returns camera or gallery images to file inputs
 * through mWebViewImageUpload and cameraPath.
 */
package com.bralazo.samkimall

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Assigned in onCreate before anything else touches it; any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainWebView: WebView
    lateinit var prefAutoLoginYn: SharedPreferences

    /**
     * Stays at its initial value until the listener in updateFCMToken gets a successful result, so
     * readers before then see no token.
     */
    private var mDeviceToken:String = ""

    /**
     * Set by onShowFileChooser to a "file:"-prefixed path of the temp photo, and read by the
     * chooser result when the camera returns no data URI.
     */
    private var cameraPath: String = ""
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private var lastTimeBackPressed: Long = 0
    /**
     * Pending file-input callback from the page; it must receive exactly one value, a Uri array or
     * null, or the page's file input stays waiting.
     */
    private var mWebViewImageUpload: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "MainActivity onCreate called 0000000000000000000000------------------------------------------")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        // Settings and clients are set up before doNextJob loads any page, so the first load
        // already uses them.
        mainWebView = findViewById(R.id.main_webview)

        setupWebViewSettings()

        val webViewClient = MyWebViewClient(this)
        mainWebView.webViewClient = webViewClient

        mainWebView.webChromeClient = MyWebChromeClient()
        // A JavaScript interface is only exposed to pages loaded after this call, which is why it
        // is added before the initial load in doNextJob.
        mainWebView.addJavascriptInterface(MyJavaScriptInterface(this), "Android")

        mainWebView.setDownloadListener(MyDownloadListener(this))

        val currentUserAgent = mainWebView.settings.userAgentString
        // The page's server sees the stock user agent with " Android" appended to its end.
        val newUserAgent = currentUserAgent + " Android"
        mainWebView.settings.userAgentString = newUserAgent


        doNextJob()
    }

    private fun doNextJob() {
        createNotificationChannel()
        updateFCMToken()
        requestLoadInitialPage()

        Log.d(TAG, "MainActivity onCreate called.....................")
    }

    /**
     * Falls back to SERVER_URL when the intent has no extras, no "link" string, an empty one, or a
     * link whose scheme is not http or https.
     */
    private fun requestLoadInitialPage() {
        val b = intent.extras
        if (b == null) {
            mainWebView.loadUrl(MyConstants.SERVER_URL)
            return
        }
        val link = b.getString("link")
        if (link == null || link.isEmpty() || !isWebLink(link)) {
            mainWebView.loadUrl(MyConstants.SERVER_URL)
            return
        }
        mainWebView.loadUrl(link)
    }

    private fun isWebLink(link: String): Boolean {
        val scheme = Uri.parse(link).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }


    /**
     * Returns the cached token without fetching; it reflects only what updateFCMToken has stored
     * so far.
     */
    public fun getFcmToken(): String {
        Log.d(TAG, "getFcmToken called.............-------------------------------------------")
        return mDeviceToken
    }

    private fun updateFCMToken() {
        // The token arrives asynchronously; on failure the warning is logged and mDeviceToken
        // keeps its previous value.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            mDeviceToken = task.result
        }
    }


    /**
     * After 5000 ms on the main thread, calls the page's set_fcm_token with whatever mDeviceToken
     * holds at that moment, not when sendFcmToken was called.
     */
    fun sendFcmToken() {
        // Some time later...
        Handler(Looper.getMainLooper()).postDelayed( {
            // The token is inserted raw between single quotes in the JavaScript URL.
            val jsCode = "javascript:set_fcm_token('android', '$mDeviceToken');"
            mainWebView.loadUrl(jsCode)
        }, 5000) // millisecond
    }

    /**
     * Called instead of onCreate when the running activity is relaunched; extras containing "type"
     * are handled as push notifications, anything else as a possible payment callback.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent called 111-------------------------------------------")
        val b = intent.extras
        if (b != null && b.containsKey("type")) {
            Log.d(TAG, "onNewIntent called 222-------------------------------------------")
            val typeFromApp = b.getString("type")
            if (typeFromApp == "notification") {
                Log.d(TAG, "onNewIntent called 333-------------------------------------------")
                val link = b.getString("link")
                // The same http/https check as the launch path, so a notification link with
                // another scheme is ignored and the current page stays.
                if (!link.isNullOrEmpty() && isWebLink(link)) {
                    Log.d(TAG, "onNewIntent called 444 link=[$link-------------------------------------------")
                    mainWebView.loadUrl(link)
                }
            }
        } else {
            /**
             *	결제 앱 인증 응답(커스텀 스킴)은 따로 처리한다.
             */
            Log.e("===============", "onNewIntent!!")
            val action = intent.action
            // Only VIEW intents are inspected; their data URI is matched by string prefix against
            // each payment scheme in turn.
            if(action == Intent.ACTION_VIEW)
            {
                val uri: Uri? = intent.data
                Log.e("================uri", uri.toString())
                if(uri.toString().startsWith("ISP 커스텀스키마를 넣어주세요"))
                {
                    // The "result" query parameter selects the page callback: "success" runs
                    // doPostProcess, "cancel" runs doCancelProcess, any other or missing value
                    // runs doNoteProcess.
                    val result:String? = uri!!.getQueryParameter("result")

                    if(result == "success"){
                        mainWebView.loadUrl("javascript:doPostProcess();")
                    }else if(result == "cancel"){
                        mainWebView.loadUrl("javascript:doCancelProcess();")
                    }else{
                        mainWebView.loadUrl("javascript:doNoteProcess();")
                    }
                }else if(uri.toString().startsWith("계좌이체 커스텀스키마를 넣어주세요")){

                }else if(uri.toString().startsWith("paypin 커스텀스키마를 넣어주세요")){
                    // For this prefix doPostProcess runs without checking any result parameter.
                    mainWebView.loadUrl("javascript:doPostProcess();")

                }else if(uri.toString().startsWith("paynow 커스텀스키마를 넣어주세요")){

                }

            }
        }

    }


    /**
     * Notification channels exist only from API 26; on older versions notifications need no
     * channel and nothing is done.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = getString(R.string.default_notification_channel_id)
            val name = getString(R.string.default_notification_channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(id, name, importance)
            channel.description = description
            val notificationMgr = getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists does not duplicate it, so running this on
            // every onCreate is allowed.
            notificationMgr.createNotificationChannel(channel)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSettings() {
        mainWebView.settings.apply {
            javaScriptEnabled = true
            // Together with javaScriptCanOpenWindowsAutomatically, this makes window.open and
            // target=_blank reach MyWebChromeClient.onCreateWindow instead of loading in the main
            // view.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            // Every load goes to the network and ignores the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            displayZoomControls = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            allowContentAccess = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            // Lets an https page load http subresources instead of having them blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are off by default for a WebView and must be enabled per view.
        cookieManager.setAcceptThirdPartyCookies(this@MainActivity.mainWebView, true)

        this@MainActivity.mainWebView.fitsSystemWindows = true
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop...............")
        val cookieManager: CookieManager = CookieManager.getInstance()
        // Writes in-memory cookies to storage so a login survives the process being killed while
        // in the background.
        cookieManager.flush()
    }


    override fun onDestroy() {
        super.onDestroy()
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.flush();

    }

    /**
     * Navigates back through WebView history first; only on the first page does the two-press exit
     * apply. Example: a press at 10000 ms shows the toast, a second at 11500 ms is 1500 ms later,
     * under 2000, and exits.
     */
    override fun onBackPressed() {
        if (mainWebView.canGoBack()) {
            mainWebView.goBack()
        } else {
            val now = System.currentTimeMillis()
            if (now - lastTimeBackPressed < 2000) {
                moveTaskToBack(true)
                finish()
                // Ends the process after finishing the activity, so nothing of the app keeps
                // running in the background.
                Process.killProcess(Process.myPid())
            } else {
                Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show()
                lastTimeBackPressed = System.currentTimeMillis()
            }
        }
    }

    /**
     * Inner class so it can read and write the activity's mWebViewImageUpload and cameraPath and
     * use its packageManager.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * registerForActivityResult must run before the activity reaches STARTED; this initializer
         * runs when onCreate constructs the client, which meets that rule.
         */
        private val launcher =
            this@MainActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val intent: Intent? = result.data
                    // With EXTRA_OUTPUT the camera writes to the file and typically returns no
                    // data URI, so cameraPath is used; a gallery pick returns its URI in data.
                    if (intent?.data == null) {
                        mWebViewImageUpload?.onReceiveValue(arrayOf(Uri.parse(cameraPath)))
                    } else {
                        mWebViewImageUpload?.onReceiveValue(arrayOf(intent.data!!))
                    }
                } else {
                    // Cancel or failure still delivers null so the page's file input is released.
                    mWebViewImageUpload?.onReceiveValue(null)
                    mWebViewImageUpload = null
                }
            }

        /**
         * Gives the page a new WebView in a fullscreen dialog; returning true tells WebView a
         * window was created and must be delivered through resultMsg.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            Log.d("MyWebChromeClient", "onCreateWindow called....................")
            val newWebView = WebView(view.context)
            newWebView.settings.javaScriptEnabled = true
            newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            newWebView.settings.setSupportMultipleWindows(true)

            val dialog = Dialog(view.context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(newWebView);

            val params = dialog.window!!.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes = params;
            dialog.show()

            dialog.setOnKeyListener(object: DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event:KeyEvent?):Boolean {
                    // Back walks the popup's own history first and only closes the popup once that
                    // history is exhausted; consuming the key keeps the dialog's default dismiss
                    // from running.
                    if(keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
                        if(newWebView.canGoBack())
                            newWebView.goBack();
                        else{
                            Log.e("TAG", "Window.open 종료");
                            newWebView.setVisibility(View.GONE);
                            newWebView.destroy();
                            dialog!!.dismiss();
                        }
                        return true
                    }
                    return false
                }
            })

            newWebView.webViewClient = MyWebViewClient(view.context);

            // Set the WebChromeClient for the newWebView to close the popup dialog
            newWebView.webChromeClient = object: WebChromeClient() {
                // Fires when the popup's page calls window.close(), closing the dialog that holds
                // it.
                override fun onCloseWindow(window: WebView?) {
                    Log.e("TAG", "팝업 안에서 뒤로가기 액션으로 팝업이 종료될 경우");
                    window?.setVisibility(View.GONE)
                    window?.destroy()
                    dialog.dismiss() // 다이얼로그 종료
                }
            }

            // 새창을 띄우기 위한
            val transport = resultMsg.obj as WebView.WebViewTransport;
            transport.setWebView(newWebView);
            // Hands newWebView to the opener so the new window's content loads in it; without this
            // the popup stays blank.
            resultMsg.sendToTarget();
            return true
        }

        /**
         * Handles window.close() from the main WebView itself, hiding and destroying it.
         */
        override fun onCloseWindow(window: WebView) {
            Log.i(TAG, "onCloseWindow")
            window.visibility = View.GONE
            window.destroy()
            super.onCloseWindow(window)
        }

        /**
         * Returning true means the app shows the dialog; result.confirm must then be called or the
         * page's script stays blocked, which is why the dialog cannot be cancelled.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            Log.i(TAG, "onJsAlert() url:$url, message:$message")
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    result.confirm()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        /**
         * The cancel listener resolves the result when the dialog is dismissed with back, so every
         * exit path ends in confirm or cancel.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            Log.i(TAG, "onJsConfirm() url:$url, message$message")
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    result.confirm()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    result.cancel()
                }
                .setOnCancelListener { result.cancel() }
                .create()
                .show()
            return true
        }

        /**
         * createTempFile inserts random characters between prefix and suffix, so two captures in
         * the same second still get distinct files.
         */
        private fun createImageFile(): File {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) // 파일명안쓰면 자동생성
            return File.createTempFile(
                "img_${timestamp}_",
                ".jpg",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            )
        }

        /**
         * Offers a chooser with a gallery picker plus a camera capture; returning true commits to
         * calling filePathCallback, which the catch block does with null on any exception.
         */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            try {
                mWebViewImageUpload = filePathCallback
                var photoFile: File? = null
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // A capture file is only created when some app can handle ACTION_IMAGE_CAPTURE.
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", this@MainActivity.cameraPath)
                    if (photoFile != null) {
                        // Stored with the "file:" prefix so Uri.parse in the launcher yields a
                        // file URI for the photo.
                        cameraPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        takePictureIntent = null
                    }
                }
                val contentSelectionIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                contentSelectionIntent.type = "image/*"
                // A null capture intent is turned into an exception so the catch block answers the
                // page with null.
                if (takePictureIntent == null) throw NullPointerException()
                val intentArray = arrayOf(takePictureIntent)
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "사용할 앱을 선택해주세요.")
                // The capture intent appears as an extra option alongside apps matching the
                // gallery intent.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                launcher.launch(chooserIntent)
            } catch (e: Exception) {
                mWebViewImageUpload = null
                filePathCallback.onReceiveValue(null)
            }

            return true

        }
    }
}
