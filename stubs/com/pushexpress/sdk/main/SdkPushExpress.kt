// Stand-in for the push service SDK, which no registry here serves: it keeps what the app registers and sends nothing.
package com.pushexpress.sdk.main

object SdkPushExpress {
    var appId: String? = null
    var externalUserId: String? = null
    var activated = false

    fun initialize(appId: String) {
        this.appId = appId
    }

    fun setExternalId(id: String) {
        externalUserId = id
    }

    fun activate() {
        activated = true
    }
}
