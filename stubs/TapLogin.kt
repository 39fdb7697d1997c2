/*
 * Stand-in for the maker's sign-in SDK (a sign-in service): init keeps the settings, login signs a
 * user in on this device and currentAccount gives the signed-in account's JSON, null when nobody is
 * signed in.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.taptap.sdk

import android.content.Context

enum class RegionType { CN, IO }

class LoginSdkConfig(val enableLog: Boolean, val enableAutoLogin: Boolean, val regionType: RegionType)

object TapLoginHelper {
    var clientId: String? = null
    var currentAccount: String? = null

    @JvmStatic
    fun init(context: Context, clientId: String?, config: LoginSdkConfig) {
        this.clientId = clientId
    }

    @JvmStatic
    fun login(openId: String, name: String) {
        currentAccount = """{"access_token":"token-$openId","mac_key":"","mac_algorithm":"hmac-sha-1",
            "unionid":"union-$openId","email_verified":"false","openid":"$openId","kid":"kid-$openId",
            "scope":"public_profile","name":"$name","avatar":"","email":"","token_type":"mac"}"""
    }

    @JvmStatic
    fun logout() {
        currentAccount = null
    }
}
