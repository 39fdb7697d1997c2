/*
 * Hosts a Stripe PaymentLauncher that confirms one payment intent and reports the outcome to
 * whoever started this activity. onCreate reads the publishable key and order id from the intent
 * extras, or from saved state if the extras lack them. It then builds the launcher with
 * onPaymentResult as its callback, and confirms the parcelled params only when the launch flag is
 * set. Every path ends in returnResult, which stores the error (null on completion) under the
 * error key with RESULT_OK and finishes.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.BaseActivity
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.third.explain
import com.taptap.payment.track.TapPaymentTechnologyTrack

class StripeActivity : BaseActivity() {

    companion object {
        /**
         * Keys for the extras onCreate reads; the error key carries the outcome back in the result
         * intent.
         */
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_PARAMS_KEY = "params"
        const val ARG_ERROR_KEY = "error"
        const val ARG_ORDER_ID_KEY = "orderId"
    }

    /**
     * Assigned only after the key and order id checks pass, so it exists before confirm is ever
     * called.
     */
    private lateinit var launcher: PaymentLauncher
    private var publishableKey: String? = null
    private var orderId: String? = null

    /**
     * RESULT_OK is set for success and failure alike, so the caller must check the error extra,
     * where null means the payment completed.
     */
    private fun returnResult(result: Throwable?) {
        val intent = Intent()
        intent.putExtra(ARG_ERROR_KEY, result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
        // Intent extras take priority; the saved value is used only when the extras have no token.
        publishableKey = intent.extras?.getString(ARG_TOKEN_KEY) ?: savedInstanceState?.getString(ARG_TOKEN_KEY)
        orderId = intent.extras?.getString(ARG_ORDER_ID_KEY) ?: savedInstanceState?.getString(ARG_ORDER_ID_KEY)
        if (publishableKey == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("stripe_publishable_key_is_null", "publishableKey is null")
            returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "publishableKey is null"))
            return
        }
        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("stripe_order_id_is_null", "orderId is null")
            returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "orderId is null"))
            return
        }
        // Created on every onCreate, not only when launching, so the result callback is registered
        // again whenever the activity is created.
        launcher = PaymentLauncher.create(
            this,
            publishableKey!!,
            null,
            this::onPaymentResult
        )
        // The flag is removed before confirm so this intent triggers the launch branch only once;
        // an activity recreated from saved state gets the flag again and skips it too.
        if (savedInstanceState == null && intent.extras?.getBoolean(ARG_LAUNCH_KEY) == true) {
            val params = intent.extras?.getParcelable<ConfirmPaymentIntentParams>(ARG_PARAMS_KEY)
                ?: run {
                    TapPaymentTechnologyTrack.PaymentDuration.endType("stripe_data_is_null", "ConfirmPaymentIntentParams is null")
                    returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "ConfirmPaymentIntentParams is null"))
                    return
                }
            intent.removeExtra(ARG_LAUNCH_KEY)
            launcher.confirm(params)
        }
    }

    override fun onBackPressed() {
        // Back presses are deliberately ignored
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the key so onCreate can fall back to it when the extras lack it.
        outState.putString(ARG_TOKEN_KEY, publishableKey)
    }

    private fun onPaymentResult(result: PaymentResult) {
        // Maps each launcher outcome to a PaymentException, or to null on completion, logging an
        // end type for every failure and cancel.
        val e = when (result) {
            is PaymentResult.Failed -> {
                // The first matching type wins, so an unmatched throwable becomes
                // INTERNAL_SERVER_ERROR with a localized message.
                when (val throwable = result.throwable) {
                    is CardException -> {
                        TapPaymentTechnologyTrack.PaymentDuration.endType("stripe_card_error", throwable.message ?: "")
                        // Card and API errors take their message from explain on the throwable;
                        // the other failures use fixed string resources.
                        PaymentException(ErrorCode.PAYMENT_FAILED, throwable.explain(this))

                    }
                    is APIConnectionException -> {
                        TapPaymentTechnologyTrack.PaymentDuration.endType("STRIPE_API_CONNECTION_ERROR", throwable.message ?: "")
                        PaymentException(ErrorCode.NETWORK_ERROR, getString(R.string.page_purchase_on_network_error))
                    }
                    is RateLimitException -> {
                        TapPaymentTechnologyTrack.PaymentDuration.endType("STRIPE_RATE_LIMIT_ERROR", throwable.message ?: "")
                        PaymentException(ErrorCode.PAYMENT_TOO_MANY_REQUEST, getString(R.string.page_purchase_on_too_many_request))
                    }
                    is APIException -> {
                        TapPaymentTechnologyTrack.PaymentDuration.endType("STRIPE_API_ERROR", throwable.message ?: "")
                        PaymentException(ErrorCode.PAYMENT_FAILED, throwable.explain(this))
                    }
                    else -> {
                        TapPaymentTechnologyTrack.PaymentDuration.endType("STRIPE_INTERNAL_SERVER_ERROR", throwable.message ?: "")

                        PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, getString(R.string.page_purchase_on_internal_server_error))
                    }
                }
            }
            is PaymentResult.Canceled -> {
                TapPaymentTechnologyTrack.PaymentDuration.endType("user_cancel_purchase", "user_cancel_purchase")
                // A cancel still yields an exception, with an empty message, so the caller sees
                // PAYMENT_CANCEL rather than success.
                PaymentException(ErrorCode.PAYMENT_CANCEL, "")
            }
            is PaymentResult.Completed -> {
                // 支付成功
                null
            }
        }
        // All three outcomes reach this call, so the activity always finishes once the launcher
        // reports.
        returnResult(e)
    }

}
