/*
 * The user's text for a payment channel's error, from string resources: the browser channel's and
 * PayPal's error names, and Stripe's card and API errors.
 */
package com.taptap.payment.sdk.third

import android.content.Context
import com.stripe.android.exception.CardException
import com.taptap.payment.sdk.R

object Generic {
    fun explain(context: Context, error: String): String = when (error) {
        "not_approved" -> context.getString(R.string.payment_error_not_approved)
        else -> context.getString(R.string.page_purchase_on_payment_failed)
    }
}

object Braintree {
    fun explain(context: Context, error: String): String = Generic.explain(context, error)
}

fun Throwable.explain(context: Context): String = when ((this as? CardException)?.code) {
    "card_declined" -> context.getString(R.string.payment_error_card_declined)
    "expired_card" -> context.getString(R.string.payment_error_expired_card)
    null -> context.getString(R.string.page_purchase_on_internal_server_error)
    else -> context.getString(R.string.page_purchase_on_payment_failed)
}
