/*
 * The base of the library's activities: applies the library's locales before the base context is
 * attached.
 */
package com.taptap.payment.sdk.activity.base

import android.content.Context
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import com.taptap.payment.sdk.service.TapSDKManager

open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }
}
