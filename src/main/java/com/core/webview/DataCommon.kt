/*
 * One eagerly created instance, returned by getInstance, holds nine string fields that all start
 * empty, so every caller shares the same values.
 */
package com.core.webview

/**
 * The attribution fields, one instance for the life of the process: the conversion listener writes them and
 * genLink reads them.
 */
class DataCommon {
    var uid_id = ""
    var ads_id = ""
    var nm_full = ""
    var nm_1 = ""
    var nm_2 = ""
    var nm_3 = ""
    var nm_4 = ""
    var nm_5 = ""
    var utm_camp = ""

    companion object {
        private val instance = DataCommon()

        fun getInstance(): DataCommon = instance
    }
}
