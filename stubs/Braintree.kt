/*
 * Stand-in for the Braintree PayPal SDK (a billing service's client, not to be had here): only the
 * members the library calls. tokenizePayPalAccount answers unpaid, a failure, unless test code sets
 * PayPalClient.nonce.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.braintreepayments.api

import android.content.Context
import androidx.fragment.app.FragmentActivity

class BraintreeClient(context: Context, val authorization: String) {
    fun invalidateClientToken() = Unit
}

class PayPalCheckoutRequest(val amount: String) {
    var currencyCode: String? = null
}

class PayPalAccountNonce(val string: String)

class UserCanceledException(message: String?) : Exception(message)

interface PayPalListener {
    fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce)
    fun onPayPalFailure(error: Exception)
}

class PayPalClient(activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    private var listener: PayPalListener? = null

    fun setListener(listener: PayPalListener) {
        this.listener = listener
    }

    fun tokenizePayPalAccount(activity: FragmentActivity, request: PayPalCheckoutRequest) {
        val nonce = nonce
        if (nonce == null) {
            listener?.onPayPalFailure(Exception("PayPal declined the payment"))
        } else {
            listener?.onPayPalSuccess(PayPalAccountNonce(nonce))
        }
    }

    companion object {
        var nonce: String? = null
    }
}
