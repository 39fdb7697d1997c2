/*
 * Stand-in for the Stripe Android SDK's PaymentLauncher (billing service client): confirm answers
 * through the callback on the main thread, unpaid (a declined card) unless test code has set
 * answer.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.stripe.android.payments.paymentlauncher

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams

sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    class Failed(val throwable: Throwable) : PaymentResult()
}

class PaymentLauncher private constructor(private val callback: (PaymentResult) -> Unit) {

    fun confirm(params: ConfirmPaymentIntentParams) {
        val result = answer ?: PaymentResult.Failed(CardException("Your card was declined.", "card_declined"))
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    companion object {
        var answer: PaymentResult? = null

        fun create(
            activity: Activity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: (PaymentResult) -> Unit
        ) = PaymentLauncher(callback)
    }
}
