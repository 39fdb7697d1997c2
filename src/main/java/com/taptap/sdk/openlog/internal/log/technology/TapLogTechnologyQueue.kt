/*
 * Sends technology log records through the shared queue base class to the
 * putrecords/tds/tapsdk-apm path, using the global host only when TapOpenlogInner.regionType is 1
 * and the CN host otherwise.
 */
package com.taptap.sdk.openlog.internal.log.technology

import com.taptap.sdk.openlog.internal.TapOpenlogInner
import com.taptap.sdk.openlog.internal.log.BaseTapLogQueue

internal object TapLogTechnologyQueue : BaseTapLogQueue() {
    private const val HOST_CN = "log-cn.example"
    private const val HOST_IO = "log-global.example"
    private const val HOST_RND = "log-test.example"

    override val tag: String = "TapLogTechnology"
    override val urlPath: String = "putrecords/tds/tapsdk-apm"

    override fun getHost(): String {
        return if (TapOpenlogInner.regionType == 1) {
            HOST_IO
        } else {
            HOST_CN
        }
    }
}
