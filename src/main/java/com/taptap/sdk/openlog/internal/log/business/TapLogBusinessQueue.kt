/*
 * Sends business log records through the shared queue base class to the putrecords/tds/tapsdk
 * path, choosing the global host when TapOpenlogInner.regionType is 1 and the CN host for any
 * other value.
 */
package com.taptap.sdk.openlog.internal.log.business

import com.taptap.sdk.openlog.internal.TapOpenlogInner
import com.taptap.sdk.openlog.internal.log.BaseTapLogQueue

internal object TapLogBusinessQueue : BaseTapLogQueue() {
    private const val HOST_CN = "log-cn.example"
    private const val HOST_IO = "log-global.example"
    private const val HOST_RND = "log-test.example"

    override val tag: String = "TapLogBusiness"
    override val urlPath: String = "putrecords/tds/tapsdk"

    override fun getHost(): String {
        return if (TapOpenlogInner.regionType == 1) {
            HOST_IO
        } else {
            HOST_CN
        }
    }
}
