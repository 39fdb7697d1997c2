/*
 * Builds a usage-log record: the event's own values and the common keys the library has values
 * for (package name, app version, open id, a log id and a time stamp from TapTime).
 */
package com.taptap.payment.track

import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.openlog.internal.constants.TapOpenlogParamConstants
import java.util.UUID

internal fun record(action: String, vararg values: Pair<String, Any?>): Map<String, String> {
    val context = TapSDKManager.context
    val common = mapOf(
        "action" to action,
        TapOpenlogParamConstants.PARAM_APP_PACKAGE_NAME to context.packageName,
        TapOpenlogParamConstants.PARAM_APP_VERSION to
            context.packageManager.getPackageInfo(context.packageName, 0).versionName,
        TapOpenlogParamConstants.PARAM_OPEN_ID to TapSDKManager.user?.openId,
        TapOpenlogParamConstants.PARAM_T_LOG_ID to UUID.randomUUID().toString(),
        TapOpenlogParamConstants.PARAM_TIMESTAMP to TapTime.getCurrentTimeInMillis()
    )
    return (common + values).mapValues { it.value?.toString() ?: "" }
}
