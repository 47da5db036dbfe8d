/*
 * Robolectric tests that drive the launcher and the web screen, then check the started intents,
 * the default preferences and the WebView shadow. The launcher tests read back the listener the
 * app registered on the shared attribution singleton, fire its callbacks directly, and poll for
 * the intent a worker thread starts. The web screen tests cover loading, settings, push
 * registration, the notification prompt, the file chooser, cookie saving and back handling.
 */
package com.core.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.pushexpress.sdk.main.SdkPushExpress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * This is the same singleton the app registers its listener on, so tests can read that
     * listener back and call it.
     */
    private val attribution = AppsFlyerLib.getInstance()

    /** Waits for the worker thread that adsId starts to open WebActivity, and returns the intent it opens it with. */
    private fun awaitWebIntent(launcher: Activity): Intent {
        // Polls every 10 ms for up to 10 seconds, then fails with the message below.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // finish() follows startActivity, so once the launcher is finishing the intent is there.
            if (launcher.isFinishing) shadowOf(launcher).nextStartedActivity?.let {
                // nextStartedActivity removes the intent it returns, so a later call waits for a
                // newer intent even though the launcher stays finishing.
                assertEquals(WebActivity::class.java.name, it.component?.className)
                return it
            }
            assertTrue("WebActivity was not opened", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun awaitLink(launcher: Activity) = awaitWebIntent(launcher).getStringExtra(INTENT_KEY_URL)!!

    /**
     * The default extra is a bare query fragment, and setup() runs create, start and resume, so
     * the page load has already happened.
     */
    private fun openWeb(intent: Intent = Intent(app, WebActivity::class.java).putExtra(INTENT_KEY_URL, "&keyword=k")) =
        Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

    private fun WebActivity.webView() = findViewById<ConstraintLayout>(R.id.clView).getChildAt(0) as WebView

    @Test
    fun firstLaunchBuildsTheLinkFromAttributionAndOpensTheWebScreen() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(attribution.networkDataDisabled)
        // The stand-in answers with a failure: the link goes on with empty attribution fields.
        val uid = attribution.getAppsFlyerUID(app)
        val opened = awaitWebIntent(launcher)
        val failed = opened.getStringExtra(INTENT_KEY_URL)
        // After the failure answer, keyword, sub1 to sub5, advertising_id and utm_campaign are
        // empty, while id and appsflyer_uid still come from local storage.
        assertEquals("&keyword=&id=${prefs.getInstallId()}&sub1=&sub2=&sub3=&sub4=&sub5=&app_id=com.fortune.tiger" +
            "&af_id=placeholder-apps-id&advertising_id=&appsflyer_uid=$uid&utm_campaign=", failed)
        assertTrue(launcher.isFinishing)
        assertTrue(prefs.getBoolean(SAVE_KEY_FIRST_LAUNCH, false))
        assertEquals(failed, prefs.getString(SAVE_KEY_LAST_URL, null))
        // The web screen puts its base address and uid set to the install ID in front, then
        // appends the stored query unchanged.
        assertEquals("http://localhost:8080/?uid=${prefs.getInstallId()}$failed", shadowOf(openWeb(opened).webView()).lastLoadedUrl)

        // A later success rebuilds the link: campaign a_b_c becomes keyword a_b_c and is split on
        // underscores into sub1=a, sub2=b and sub3=c, with sub4 and sub5 empty, and utm_campaign u
        // goes last.
        attribution.listener!!.onConversionDataSuccess(mutableMapOf("campaign" to "a_b_c", "utm_campaign" to "u"))
        val link = awaitLink(launcher)
        assertTrue(link, link.startsWith("&keyword=a_b_c&id=${prefs.getInstallId()}&sub1=a&sub2=b&sub3=c&sub4=&sub5=&"))
        assertTrue(link, link.endsWith("&appsflyer_uid=$uid&utm_campaign=u"))
        assertEquals(link, prefs.getString(SAVE_KEY_LAST_URL, null))

        // Six parts: parts 1 to 5 fill sub1 to sub5 and part 6 is dropped, while keyword keeps the
        // whole campaign.
        attribution.listener!!.onConversionDataSuccess(mutableMapOf("campaign" to "1_2_3_4_5_6"))
        assertTrue(awaitLink(launcher).startsWith("&keyword=1_2_3_4_5_6&id=${prefs.getInstallId()}&sub1=1&sub2=2&sub3=3&sub4=4&sub5=5&"))
    }

    @Test
    fun laterLaunchOpensTheSavedLinkAtOnce() {
        prefs.edit().putBoolean(SAVE_KEY_FIRST_LAUNCH, true).putString(SAVE_KEY_LAST_URL, "&keyword=saved").apply()
        // Clearing the listener lets the last assertion show that a later launch does not register
        // with the attribution library again.
        attribution.listener = null
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No polling is needed here because the intent is queued before setup() returns.
        assertEquals("&keyword=saved", shadowOf(launcher).nextStartedActivity.getStringExtra(INTENT_KEY_URL))
        assertTrue(launcher.isFinishing)
        assertNull(attribution.listener)
    }

    @Test
    fun webScreenLoadsThePageRegistersPushAndAsksForNotificationsWhenLoaded() {
        val installId = prefs.getInstallId()
        assertEquals(installId, prefs.getInstallId())
        val web = openWeb()
        val webView = web.webView()
        assertEquals("http://localhost:8080/?uid=$installId&keyword=k", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.allowFileAccess && webView.settings.supportZoom())
        // The push library gets a fixed app ID and the install ID as the external ID, and is
        // activated.
        assertEquals(listOf("placeholder-pushexpress-id", installId, true),
            listOf(SdkPushExpress.appId, SdkPushExpress.externalUserId, SdkPushExpress.activated))

        val progress = web.findViewById<View>(R.id.clProgress)
        // Below 100 the progress overlay stays shown and no permission is asked for.
        webView.webChromeClient!!.onProgressChanged(webView, 50)
        assertEquals(View.VISIBLE, progress.visibility)
        assertNull(shadowOf(web).lastRequestedPermission)
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).lastRequestedPermission.requestedPermissions[0])

        // With the permission already granted, a fresh screen that finishes loading asks for
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = openWeb()
        granted.webView().webChromeClient!!.onProgressChanged(granted.webView(), 100)
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    /** Plays the device's WebView provider, which Robolectric lacks: an OK chooser result parses to the picked URI, others to null. */
    private fun installWebViewProvider() {
        // Builds a dynamic proxy for the interface named by the string and sends every call to
        // answer, with the method name and arguments.
        fun proxy(name: String, answer: (String, Array<Any?>?) -> Any?) = Class.forName(name).let { type ->
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) }
        }
        // Only parseFileChooserResult answers: RESULT_OK with a data URI gives a one-element
        // array, and any other code or no data gives null.
        val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { name, args ->
            if (name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK) (args[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        // Sets the factory's private static provider by reflection, so platform code that asks for
        // the provider gets this proxy, whose getStatics returns the proxy above.
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance").apply { isAccessible = true }
            .set(null, proxy("android.webkit.WebViewFactoryProvider") { name, _ -> statics.takeIf { name == "getStatics" } })
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        installWebViewProvider()
        val web = openWeb()
        val chrome = web.webView().webChromeClient!!
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        assertTrue(chrome.onShowFileChooser(null, callback, params))
        // A second request while the first is pending still returns true and answers the first
        // callback with null, so answers becomes [null].
        assertTrue(chrome.onShowFileChooser(null, callback, params))
        assertEquals(listOf(null), answers)

        val picked = Uri.parse("content://files/1")
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), answers)
        assertTrue(chrome.onShowFileChooser(null, callback, params))
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(picked), null), answers)

        // With activity checking on, starting an intent that no activity resolves throws, and
        // onShowFileChooser then returns false.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(null, callback, params))
    }

    @Test
    fun cookiesOfAFinishedPageAreRestoredOnTheNextOpen() {
        val web = openWeb()
        val url = shadowOf(web.webView()).lastLoadedUrl
        // Both cookies are saved when the page finishes, and then every cookie is wiped, so only
        // the saved copy can bring them back.
        CookieManager.getInstance().setCookie(url, "a=1")
        CookieManager.getInstance().setCookie(url, "b=2")
        shadowOf(web.webView()).webViewClient.onPageFinished(web.webView(), url)
        CookieManager.getInstance().removeAllCookies(null)

        openWeb()
        assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(url))
    }

    @Test
    fun backGoesBackInThePageWhileItCanElseCloses() {
        val web = openWeb()
        // With history, back calls goBack once and keeps the screen open; without history, back
        // finishes it.
        shadowOf(web.webView()).setCanGoBack(true)
        web.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web.webView()).goBackInvocations)
        assertFalse(web.isFinishing)
        shadowOf(web.webView()).setCanGoBack(false)
        web.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
