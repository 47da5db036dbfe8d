// Stand-in for the attribution SDK's listener interface: the callbacks that PreloadApp.kt overrides.
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(cvData: MutableMap<String, Any>?)
    fun onConversionDataFail(errorMessage: String?)
    fun onAppOpenAttribution(attributionData: Map<String, String>?)
    fun onAttributionFailure(errorMessage: String?)
}
