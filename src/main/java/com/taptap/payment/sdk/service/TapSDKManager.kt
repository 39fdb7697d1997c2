/*
 * What the library keeps once TapPayment is built: the application context, the client id, the
 * locales its activities use, and the signed-in user read from the sign-in SDK.
 */
package com.taptap.payment.sdk.service

import android.content.Context
import androidx.core.os.LocaleListCompat
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.sdk.RegionType
import com.taptap.sdk.TapLoginHelper
import com.taptap.sdk.openlog.internal.TapOpenlogInner

object TapSDKManager {
    lateinit var context: Context
    var clientId: String? = null
    val localeList: LocaleListCompat = LocaleListCompat.getAdjustedDefault()

    /**
     * The current account of the sign-in SDK, null when nobody is signed in.
     */
    val user: TapSDKUser?
        get() = TapLoginHelper.currentAccount?.let { PaymentNet.json.decodeFromString(TapSDKUser.serializer(), it) }

    @JvmStatic
    fun init(context: Context, clientId: String?, regionType: RegionType) {
        this.context = context
        this.clientId = clientId
        TapOpenlogInner.regionType = if (regionType == RegionType.IO) 1 else 0
    }
}
