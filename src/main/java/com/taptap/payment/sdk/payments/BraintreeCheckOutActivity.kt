/*
 * Runs a PayPal checkout through Braintree for one order, then authorizes that order with the
 * payment backend using the nonce PayPal returns. onCreate reads the order id and client token and
 * builds the Braintree and PayPal clients. If asked to, it also starts tokenization right away.
 * The PayPalListener callbacks then either authorize the order, with retries, or turn the failure
 * into a result. Every path ends in returnResult, which reports the outcome through an "error"
 * extra that is null on success. The launching flag ties onCreate, onPause and onPayPalFailure
 * together.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class BraintreeCheckOutActivity: AppCompatActivity(), PayPalListener {

    private var orderId: String? = null
    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null
    private var launching = false
    private var token: String? = null

    /**
     * The result code is always RESULT_OK, so the caller can only tell success from failure by
     * whether the "error" extra is null. finish is posted 200 ms later on the main looper rather
     * than called directly, and the trailing let makes the expression Unit.
     */
    private fun <T : Throwable> returnResult(result: T? = null): Unit = Intent().also {
        it.putExtra("error", result)
        setResult(Activity.RESULT_OK, it)
        Handler(mainLooper).postDelayed({ finish()}, 200)
    }.let { }


    /**
     * Replaces the stored Intent so getIntent returns the most recently delivered one, not the one
     * that created the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { setIntent(it) }
    }

    /**
     * Keeps the order id and token so a recreated activity can rebuild its clients when the new
     * Intent lacks them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("order", orderId)
        outState.putString("token", token)
    }

    /**
     * Applies the SDK's locale list before the base context is attached. On N and above the whole
     * list is applied; on older versions only its first entry is.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        else
            configuration.setLocale(TapSDKManager.localeList[0])
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent extras take precedence and saved state is the fallback, for both values.
        orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
        token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
        // If either value is missing, no clients are created and the activity finishes with
        // PAYMENT_FAILED.
        if (orderId == null || token == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("payment_activity_intent_data_null", "payment_activity_intent_data_null, " + (if (orderId == null) "orderId is null" else "") + ", " + (if (token == null) "token is null" else ""))
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED,"order or token is null"))
            return
        }
        TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
        braintreeClient = BraintreeClient(this, token!!).also { it.invalidateClientToken() }
        paypalClient = PayPalClient(this, braintreeClient!!).also { it.setListener(this) }
        // The launch extra is removed after use, so a later onCreate that reads this same Intent
        // does not start tokenization again; nor does one recreated from saved state, which gets
        // the extra again. launching stays true only until the next onPause.
        if (savedInstanceState == null && intent.extras?.getBoolean("launch") == true) {
            launching = true
            intent.removeExtra("launch")
            paypalClient?.tokenizePayPalAccount(this, PayPalCheckoutRequest("0.99").also { it.currencyCode = "USD" })
        }
    }

    /**
     * Once the activity has left the foreground, any later cancellation is treated as a real user
     * cancel in onPayPalFailure.
     */
    override fun onPause() {
        super.onPause()
        launching = false
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        // The try expression yields null on success or the Throwable to report, and that value
        // decides what returnResult receives.
        lifecycleScope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            val failure: Throwable? = try {
                val order = orderId!!
                val authorizeParams = ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE().also {
                    it.nonce = payPalAccountNonce.string
                }

                // Sends one authorization request; failures are turned into a PaymentException
                suspend fun authorize(): ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE> {
                    val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE>().also {
                        it.id = order
                        it.params = authorizeParams
                    }
                    val path = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE.encodedPath
                    TapPaymentTechnologyTrack.startNetWorkPerformance(path)
                    // statusCode stays at -1 if submitForm throws before any response exists.
                    var statusCode = -1
                    val response: HttpResponse = try {
                        // The request is flattened into a form body. Nested property keys have
                        // their dots replaced by underscores, so a key such as "params.nonce" is
                        // sent as "params_nonce".
                        PaymentNet.client.submitForm(
                            PaymentNet.CONFIG.ORDERSV2.AUTHORIZE.encodedPath,
                            Properties.encodeToStringMap(request)
                                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                                .toMap()
                                .let { parametersOf(it) },
                            encodeInQuery = false
                        ) {}
                    } catch (t: Throwable) {
                        t.report()
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", path, 0L, statusCode)
                        throw PaymentException(ErrorCode.NETWORK_ERROR, t.message ?: "Unknown Exception")
                    }
                    // If the body cannot be read as a success envelope, the code tries to read it
                    // as a failure envelope. If that also fails, it builds a local ERROR instead.
                    val responseSuccess: RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>> = try {
                        statusCode = response.status.value
                        response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>>>().also {
                            val payload = response.readBytes()
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true,"",path, payload.size.toLong(),statusCode)
                        }
                    } catch (e: JsonConvertException) {
                        e.report()
                        val error: ERROR = try {
                            response.body<RESPONSE.FAILED>().data
                        } catch (e: JsonConvertException) {
                            ERROR().also {
                                it.message = "INTERNAL_SERVER_ERROR"
                                it.description =
                                    "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                            }
                        } catch (t: Throwable) {
                            t.report()
                            ERROR().also {
                                it.message = "UNKNOWN"
                                it.description = t.message ?: "Unknown Exception"
                            }
                        }
                        // Maps the server's error string to an ErrorCode. An unknown business code
                        // becomes NETWORK_ERROR. If fromInt throws IllegalArgumentException, the
                        // same mapping is applied without the business-code branch.
                        val code = try {
                            when (error.error) {
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        } catch (iae: IllegalArgumentException) {
                            iae.report()
                            when (error.error) {
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                        error.error = error.error?.let { "$it: " } ?: ""
                        val payload = response.readBytes()
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false,code.name,path,payload.size.toLong(),statusCode)

                        throw PaymentException(code, error.message)
                    } catch (t: Throwable) {
                        val payload = response.readBytes()
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false,"NETWORK_ERROR",path,payload.size.toLong(),statusCode)
                        throw PaymentException(ErrorCode.NETWORK_ERROR, t.message ?: "Unknown Exception")
                    }
                    // A missing data field throws IllegalStateException. That is not a
                    // PaymentException, so the retry loop rethrows it at once.
                    return checkNotNull(responseSuccess.data)
                }

                // Retries on network errors and unapproved orders with exponential back-off
                var retryDelay = 1000L
                // Makes up to four calls: three inside repeat, then one final call whose exception
                // propagates. Only NETWORK_ERROR and ORDER_NOT_APPROVED are retried. The waits are
                // 1000, 2000 and 4000 ms; the next value, 8000, is capped to 5000 but never used.
                val orders = run retry@{
                    repeat(3) {
                        try {
                            return@retry authorize()
                        } catch (t: Throwable) {
                            if (t !is PaymentException) throw t
                            if (t.code != ErrorCode.NETWORK_ERROR && t.code != ErrorCode.ORDER_NOT_APPROVED) throw t
                            delay(retryDelay)
                            retryDelay = (retryDelay * 2.0).toLong().coerceAtMost(5000L)
                        }
                    }
                    authorize()
                }
                // This is the try's value. It is a PAYMENT_FAILED exception carrying Braintree's
                // explanation when the response has a params error, and null otherwise.
                orders.params?.error?.let {
                    PaymentException(ErrorCode.PAYMENT_FAILED, Braintree.explain(this@BraintreeCheckOutActivity, it))
                }
            } catch (t: Throwable) {
                t.report()
                t
            }
            // Only the failure path records the confirm-response time and an end type.
            if (failure != null) {
                TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
                TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error", failure.message?:"")
            }
            returnResult(failure)
        }
    }

    override fun onPayPalFailure(error: Exception) {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        // A cancellation that arrives while launching is still true, before the activity has
        // paused, is ignored and leaves the activity open.
        if (error is UserCanceledException && launching) return
        var e = error
        // Other cancellations become PAYMENT_CANCEL. Non-cancel errors are returned unchanged.
        if (error is UserCanceledException) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("user_cancel_purchase", error.message?:"")
            e = PaymentException(ErrorCode.PAYMENT_CANCEL,"onPayPalFailure: UserCanceledException")
        }
        returnResult(e)
    }

    /**
     * Back presses are swallowed, so the activity closes only through returnResult.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = Unit
}
