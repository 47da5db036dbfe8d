/*
 * Shows a full-screen WebView, loads product_url followed by the install ID and the query passed
 * from the launcher, and routes back presses to the page history. It also registers the push SDK
 * under the same install ID, carries cookies between sessions through a single preferences key,
 * answers page file pickers through an activity-result launcher, and asks for notification
 * permission once a page finishes loading.
 */
package com.core.webview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.pushexpress.sdk.main.SdkPushExpress

class WebActivity : AppCompatActivity() {

    /**
     * The page's pending file-chooser callback. At most one is held, and it is cleared once
     * answered.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private lateinit var preferences: SharedPreferences
    private lateinit var webView: WebView

    /**
     * Activity-result launchers must be registered before the activity starts, which is why they
     * are initialised as fields.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // parseResult returns null when the picker is cancelled or returns no data. Either way the
            // callback is answered, so the page can open another chooser.
            callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            callback = null
        }

    /**
     * The grant result is ignored; the page loads either way.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Called before the page loads, so getInstallId has already stored the ID that the URL
        // uses.
        initPush(preferences)

        webView = WebView(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            id = ConstraintLayout.generateViewId()
        }

        // The WebView is built in code and added to clView, so the layout needs that container.
        findViewById<ConstraintLayout>(R.id.clView).addView(webView)
        setupWebView()

        // Enabled from the start, so back always goes here: it steps back through page history,
        // and only when there is none does it close the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun setupWebView() {
        webView.apply {
            settings.javaScriptEnabled = true
            settings.displayZoomControls = false
            settings.allowFileAccess = true
            settings.builtInZoomControls = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(true)

            val data = intent.getStringExtra(INTENT_KEY_URL)

            // Cookies are restored before loadUrl so that the first request already carries them.
            // Both lines build the same URL, for example product_url + "<uuid>&keyword=...".
            restoreCookies(getString(R.string.product_url) + "${preferences.getInstallId()}${data}")
            loadUrl(getString(R.string.product_url) + "${preferences.getInstallId()}${data}")

            webChromeClient = createWebChromeClient()
            webViewClient = createWebViewClient()
        }
    }

    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100, the clProgress overlay is hidden; this check runs again each time a page
                // completes.
                if (newProgress == 100) {
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.GONE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            this@WebActivity,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answering the previous callback with null ends that request before it is
                // replaced.
                callback?.onReceiveValue(null)
                callback = filePathCallback
                // If there are no params or no intent, false is returned and no callback is kept
                // waiting.
                fileChooserParams?.createIntent()?.let {
                    try {
                        activityResultLauncher.launch(it)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // With no app to handle the picker, the stored callback is dropped before
                        // false is returned.
                        callback = null
                        return false
                    }
                }
                return false
            }
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Each finished page overwrites the single saved value, so only the cookies for
                // the last URL survive.
                saveCookies(url)
                CookieManager.getInstance().flush()
            }
        }
    }

    private fun initPush(preferences: SharedPreferences) {
        SdkPushExpress.initialize(getString(R.string.pushexpress_id))
        SdkPushExpress.setExternalId(preferences.getInstallId())
        SdkPushExpress.activate()
    }

    private fun saveCookies(url: String) {
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(url)
        // When getCookie returns null, putString(null) removes the key, and restoreCookies then
        // does nothing.
        preferences.edit().putString("cookies", cookies).apply()
    }

    private fun restoreCookies(url: String) {
        val cookies = preferences.getString("cookies", null)
        if (cookies != null) {
            val cookieManager = CookieManager.getInstance()
            // The saved string is "name=value" pairs joined by ";". Each pair is set against the
            // start URL, so original paths and expiry times are not kept.
            cookies.split(";").forEach { cookie ->
                cookieManager.setCookie(url, cookie)
            }
            cookieManager.flush()
        }
    }
}
