/*
 * What the tests share: the payment server stand-in (started once), a signed-in TapPayment built
 * as an app builds it, and waiting on the main looper for an answer.
 */
package com.taptap.payment

import android.os.Looper
import com.taptap.payment.api.TapPayment
import com.taptap.payment.stubs.PaymentServer
import com.taptap.sdk.TapLoginHelper
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestSupport {
    val server: PaymentServer by lazy { PaymentServer().start() }

    /**
     * Signs a new user in (each test its own orders and region) and builds TapPayment.
     */
    fun signedInPayment(): TapPayment {
        server
        TapLoginHelper.login(UUID.randomUUID().toString(), "Tester")
        return TapPayment.newBuilder(RuntimeEnvironment.getApplication())
            .setClientId("client-1")
            .setClientToken("client-token")
            .build()
    }

    fun <T : Any> await(seconds: Int = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer in $seconds s" }
            Thread.sleep(10)
        }
    }
}
