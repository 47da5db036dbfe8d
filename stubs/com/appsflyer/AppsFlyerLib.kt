// Stand-in for the attribution SDK, an ad service that is not rebuilt here. It keeps the listener, and as no
// attribution service can be reached, start answers it at once with a failure.
package com.appsflyer

import android.content.Context
import java.util.UUID

class AppsFlyerLib {
    var listener: AppsFlyerConversionListener? = null
    var networkDataDisabled = false

    fun setDisableNetworkData(disable: Boolean) {
        networkDataDisabled = disable
    }

    /**
     * This stub ignores devKey and context and returns nothing, while the real init returns the
     * library instance for chaining.
     */
    fun init(devKey: String, listener: AppsFlyerConversionListener, context: Context) {
        this.listener = listener
    }

    fun start(context: Context) {
        listener?.onConversionDataFail("no attribution service can be reached")
    }

    /** An ID made once per install and kept in the app's preferences. */
    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
    }

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance(): AppsFlyerLib = instance
    }
}
