/*
 * Decides where a launch goes and builds the query string the web page receives. On the first
 * launch, preload() starts AppsFlyer, and the conversion callback copies the campaign fields into
 * the DataCommon singleton. The callback then fetches the advertising ID on a worker thread,
 * assembles the query with genLink, saves it with the first-launch flag, opens WebActivity and
 * finishes. Later launches skip attribution and open WebActivity with the saved string. The
 * file-level prefs is assigned only in preload(), so that call must come before any path that
 * reaches firstInitDataApp.
 */
package com.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

const val SAVE_KEY_INSTALL_ID = "SAVE_KEY_INSTALL_ID"
const val SAVE_KEY_FIRST_LAUNCH = "SAVE_KEY_FIRST_LAUNCH"
const val SAVE_KEY_LAST_URL = "SAVE_KEY_LAST_URL"
const val INTENT_KEY_URL = "INTENT_KEY_URL"

/**
 * Lateinit and shared by every function here; reading it before preload() has run throws
 * UninitializedPropertyAccessException.
 */
private lateinit var prefs: SharedPreferences

fun AppCompatActivity.preload() {
    prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // The flag defaults to false, so a fresh install takes the attribution path.
    if (!prefs.getBoolean(SAVE_KEY_FIRST_LAUNCH, false)) initAppsFlyerConversionListener() else afterFirstLaunch()
}

fun AppCompatActivity.firstInitDataApp() {

    DataCommon.getInstance().uid_id = AppsFlyerLib.getInstance().getAppsFlyerUID(applicationContext) ?: ""

    // The block runs on the thread started by adsId, so startActivity and finish are called off
    // the main thread.
    adsId(applicationContext){
        // genLink reads whatever DataCommon holds at this moment, so the campaign fields must be
        // set before this function is called.
        prefs.genLink(getString(R.string.apps_id)).also {
            // The flag is saved with the URL, so a launch that finds the flag also finds the link.
            // A second attribution callback still rebuilds and overwrites the saved URL.
            prefs.edit().putString(SAVE_KEY_LAST_URL, it).putBoolean(SAVE_KEY_FIRST_LAUNCH, true).apply()

            startActivity(
                Intent(
                    this@firstInitDataApp,
                    WebActivity::class.java
                ).putExtra(
                    INTENT_KEY_URL,
                    it
                )
            )
            finish()
        }
    }
}

fun AppCompatActivity.initAppsFlyerConversionListener() {
    AppsFlyerLib.getInstance().apply {
        // Configuration calls such as this one come before init and start in this block.
        setDisableNetworkData(true)
        init(
            getString(R.string.apps_id),

            object : AppsFlyerConversionListener {
                @SuppressLint("CommitPrefEdits")
                override fun onConversionDataSuccess(cvData: MutableMap<String, Any>?) {
                    if (cvData != null) {
                        (cvData["campaign"] ?: "").toString().also { nm_from ->
                            if (nm_from.isEmpty()) return@also
                            // For campaign "a_b_c", nm_1 is "a", nm_2 is "b" and nm_3 is "c",
                            // while nm_4 and nm_5 keep their earlier values; any parts after the
                            // fifth are dropped.
                            nm_from.split("_").also { nm ->
                                DataCommon.getInstance().apply {
                                    nm_full = nm_from
                                    nm.forEachIndexed { index, s ->
                                        when (index) {
                                            0 -> {
                                                nm_1 = s
                                            }

                                            1 -> {
                                                nm_2 = s
                                            }

                                            2 -> {
                                                nm_3 = s
                                            }
                                            3 -> {
                                                nm_4 = s
                                            }
                                            4 -> {
                                                nm_5 = s
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (cvData["utm_campaign"] ?: "").toString().also {
                            // A missing key gives "", so the query carries an empty utm_campaign.
                            DataCommon.getInstance().utm_camp = it
                        }

                        // Called after both fields are stored, so the built link includes them.
                        firstInitDataApp()
                    }

                }

                override fun onConversionDataFail(errorMessage: String?) {
                    // A failed conversion still moves on, and the link is built from whatever
                    // DataCommon already holds.
                    firstInitDataApp()
                }

                // An app-open attribution does not lead to navigation.
                override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                    // nothing
                }

                override fun onAttributionFailure(errorMessage: String?) {
                    firstInitDataApp()
                }
            },
            applicationContext
        )

        // Conversion callbacks can arrive only after start.
        start(applicationContext)
    }
}

/**
 * No attribution wait here; if no URL was saved, WebActivity receives "".
 */
private fun AppCompatActivity.afterFirstLaunch() {
    startActivity(
        Intent(this, WebActivity::class.java).putExtra(INTENT_KEY_URL, prefs.getString(SAVE_KEY_LAST_URL, ""))
    )
    finish()
}

private fun adsId(context: Context, callback: () -> Unit) {
    // The advertising ID lookup blocks, so it runs on its own thread.
    Thread {
        try {
            DataCommon.getInstance().ads_id = AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
            callback()
        } catch (ignored: Throwable) {
            callback()
        }
    }.start()
}

private fun SharedPreferences.genLink(appsId: String): String {

    // This gives 12 prefixes in fixed order. Prefix i pairs with value i below, so a new key needs
    // both. Attribution values are URL-encoded.
    val listQuery = "&keyword=,&id=,&sub1=,&sub2=,&sub3=,&sub4=,&sub5=,&app_id=,&af_id=,&advertising_id=,&appsflyer_uid=,&utm_campaign=".split(",")
    // Example result: "&keyword=a_b&id=<install id>&sub1=a&sub2=b&..." It starts with "&" because
    // WebActivity appends it to product_url plus the install ID.
    val dataApp = DataCommon.getInstance()

    // Only the attribution values are encoded; appsId, ads_id and uid_id are inserted as they are.
    return listQuery[0] + Uri.encode(dataApp.nm_full) +
            listQuery[1] + getInstallId() +
            listQuery[2] + Uri.encode(dataApp.nm_1) +
            listQuery[3] + Uri.encode(dataApp.nm_2) +
            listQuery[4] + Uri.encode(dataApp.nm_3) +
            listQuery[5] + Uri.encode(dataApp.nm_4) +
            listQuery[6] + Uri.encode(dataApp.nm_5) +
            listQuery[7] + "com.fortune.tiger" +
            listQuery[8] + appsId +
            listQuery[9] + dataApp.ads_id +
            listQuery[10] + dataApp.uid_id +
            listQuery[11] + Uri.encode(dataApp.utm_camp)
}

@SuppressLint("CommitPrefEdits")
fun SharedPreferences.getInstallId(): String {
    // The first call creates and stores a UUID. apply() updates the in-memory copy at once, so
    // later calls in the same process return that same ID.
    return if (getString(SAVE_KEY_INSTALL_ID, "").isNullOrEmpty()) {
        UUID.randomUUID().toString().also { this.edit().putString(SAVE_KEY_INSTALL_ID, it).apply() }
    } else getString(SAVE_KEY_INSTALL_ID, "") ?: ""
}
