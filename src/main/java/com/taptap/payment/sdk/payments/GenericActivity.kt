/*
 * Runs the browser leg of a payment and turns its outcome into an activity result. The activity is
 * started with an order id, an optional url and a needAuthCode flag in its extras. The first
 * onResume opens the url in a browser. The next onResume comes when the user returns or a redirect
 * arrives through onNewIntent, and it checks the result. For auto-debit, the redirect must match
 * GenericPayment.RESULT_URL, and its authCode is posted to the authorize endpoint with retries.
 * Every path ends in returnResult, which finishes with RESULT_OK and puts the error, or null on
 * success, in the "error" extra.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.safedk.android.utils.Logger
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Generic
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class GenericActivity : AppCompatActivity() {

    /**
     * Comes from the "order" extra or from restored state; onResume ends with a failure while it
     * is null, so the later steps can rely on it being set.
     */
    private var orderId: String? = null
    /**
     * Set in onPause and cleared in onResume; the delayed cancel in processAutoDebitAdd only fires
     * if the activity was not paused in the meantime.
     */
    private var isPause = false
    private var isFirstResume = true
    private var method: String? = null
    /**
     * Chooses the flow in onResume: true runs processAutoDebitAdd, false runs processCheckOut.
     */
    private var needAuthCode: Boolean = false

    /**
     * The result code is always RESULT_OK, so the caller tells success from failure only by
     * whether the "error" extra holds a Throwable, passed as a Serializable.
     */
    internal fun returnResult(result: Throwable?) {
        val intent = Intent().apply {
            putExtra("error", result)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Applies the SDK's locale list to the base resources before super attaches them, so getString
     * texts such as the payment-failed message use that language. From Android N the whole list is
     * set; older versions only take its first entry.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        } else {
            configuration.setLocale(TapSDKManager.localeList[0])
        }
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters because processAutoDebitAdd reads intent.data, so a
        // redirect delivered here is seen by the onResume that follows.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate, so restored values take precedence over the launching extras;
        // the keys must match onSaveInstanceState. A recreated activity gets its launching url
        // again, and the browser was opened already, so the url is dropped.
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
        intent.removeExtra("url")
    }

    /**
     * Back presses are swallowed, so the activity only closes through returnResult with a result
     * set.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.getString("order")?.let {
            orderId = it
        }
        intent.extras?.getString("method")?.let {
            method = it
        }
        // A missing extra falls back to false, which selects the checkout flow.
        needAuthCode = intent.extras?.getBoolean("needAuthCode", false) ?: false
    }

    override fun onResume() {
        super.onResume()
        isPause = false
        // The url extra is present only on the first pass. It is removed once the browser is
        // launched, and on restoring state, so later resumes check the result instead of
        // reopening the page.
        val url = intent.extras?.getString("url")
        if (url != null) {
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            safedkStartActivity(
                this,
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            )
            intent.removeExtra("url")
            return
        }

        // Without an order id nothing can be confirmed, so the activity ends with a payment
        // failure.
        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        if (needAuthCode) {
            processAutoDebitAdd()
        } else {
            processCheckOut()
        }
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    fun processAutoDebitAdd() {
        // Only the scheme, host and path of this expected return URL are compared, so the query
        // string that carries authCode may differ.
        val url = Uri.parse(GenericPayment.RESULT_URL(this))
        val data = intent.data
        if (data == null) {
            // Give the redirect a moment to arrive before treating the payment as cancelled
            Handler(mainLooper).postDelayed({
                if (isPause.not()) {
                    TapPaymentTechnologyTrack.PaymentDuration.endType(
                        "return_data_is_null",
                        "Intent data is null"
                    )
                    returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Intent data is null"))
                }
            }, 1000)
            return
        }

        // For example, a redirect with the right scheme and host but a different path is treated
        // as a failure, not a cancel.
        if (data.scheme != url.scheme || data.host != url.host || data.path != url.path) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_is_un_law_full",
                "return_data_is_un_law_full"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        // Fail when the redirect carries no auth code
        val authCode = intent.data?.getQueryParameter("authCode") ?: run {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        // Errors from confirmAutoDebit are caught and reported, so returnResult always runs; a
        // null error means the order was authorized with no channel error.
        lifecycleScope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            val error: Throwable? = try {
                confirmAutoDebit(authCode = authCode)
            } catch (e: Throwable) {
                report(e)
                e
            }
            if (error != null) {
                TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error", error.message ?: "")
            }
            GenericActivityAutoDebitAddResult(this@GenericActivity, error).execute()
        }
    }

    /**
     * Authorizes the order with the returned auth code, retrying on network errors and
     * not yet approved orders. Returns the failure reported by the payment channel, if any.
     */
    private suspend fun confirmAutoDebit(authCode: String): PaymentException? {
        // onResume returns before this flow when orderId is null, so the assertion holds on this
        // path.
        val id = orderId!!
        val params = ORDERS.AUTHORIZE.REQUEST.PARAMS.GENERIC().apply {
            this.nonce = authCode
        }
        // The loop makes up to three attempts and waits 1000, 2000 and 4000 ms after each
        // retryable failure, doubling the wait with a 5000 ms cap. The fourth attempt after the
        // loop is not caught, so its exception reaches processAutoDebitAdd.
        var delayTime = 1000L
        var retry = 0
        val response = run {
            while (retry < 3) {
                try {
                    return@run authorize(id, params)
                } catch (e: PaymentException) {
                    // Only network errors and ORDER_NOT_APPROVED are retried; any other code is
                    // rethrown at once and ends the loop.
                    if (e.code != ErrorCode.NETWORK_ERROR && e.code != ErrorCode.ORDER_NOT_APPROVED) {
                        throw e
                    }
                    delay(delayTime)
                }
                delayTime = (delayTime * 2.0).toLong().coerceAtMost(5000L)
                retry++
            }
            authorize(id, params)
        }
        val responseParams = response.params
        // A successful HTTP exchange can still carry a channel error in its params; that becomes
        // PAYMENT_FAILED with a message from Generic.explain.
        return if (responseParams?.error != null) {
            PaymentException(
                ErrorCode.PAYMENT_FAILED,
                Generic.explain(this, responseParams.error ?: "")
            )
        } else {
            null
        }
    }

    private suspend fun authorize(
        id: String,
        params: ORDERS.AUTHORIZE.REQUEST.PARAMS.GENERIC
    ): ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.GENERIC> {
        val path: PaymentNet.CONFIG.URLPath = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE
        val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.GENERIC>().apply {
            this.id = id
            this.params = params
        }
        val encodedPath = path.encodedPath
        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
        // This stays -1 when the request itself throws, and is sent to the performance tracker
        // that way with a size of 0.
        var statusCode = -1
        val response = try {
            PaymentNet.client.submitForm(
                url = path.encodedPath,
                // Nested property keys are sent with '_' in place of '.'
                formParameters = parametersOf(
                    Properties.encodeToStringMap(request)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()
                ),
                encodeInQuery = false
            )
        } catch (e: Throwable) {
            report(e)
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, "NETWORK_ERROR", encodedPath, 0L, statusCode
            )
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        // Decoding tries the success envelope first; a JsonConvertException means the body has the
        // failure shape, which is decoded next. The PaymentException thrown in that handler is not
        // caught by the Throwable clause below, because sibling catch clauses only guard the try
        // block.
        val success = try {
            statusCode = response.status.value
            val body = response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.GENERIC>>>()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                true, "", encodedPath, response.readBytes().size.toLong(), statusCode
            )
            body
        } catch (e: JsonConvertException) {
            report(e)
            val error = try {
                response.body<RESPONSE.FAILED>().data
            } catch (e: JsonConvertException) {
                ERROR().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                report(e)
                ERROR().apply {
                    message = "UNKNOWN"
                    description = e.message ?: "Unknown Exception"
                }
            }
            // Maps the server's error string to a code; for example "invalid_time" gives
            // TIME_NOT_SYNC, and "business_code_error" uses the numeric code, falling back to
            // NETWORK_ERROR when fromInt returns null. If this throws IllegalArgumentException,
            // the mapping is redone without the numeric code.
            val code = try {
                when (error.error) {
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (e: IllegalArgumentException) {
                report(e)
                when (error.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            error.error = if (error.error == null) "" else "${error.error}: "
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, code.name, encodedPath, response.readBytes().size.toLong(), statusCode
            )
            // The tracker gets the code's name, and the exception carries the server's message.
            throw PaymentException(code, error.message)
        } catch (e: Throwable) {
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
            )
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        return success.data!!
    }

    /**
     * Records the request time, then runs checkOut on the main thread inside the activity's
     * lifecycle scope, so the work is cancelled if the activity is destroyed.
     */
    fun processCheckOut() {
        lifecycleScope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                checkOut(this@GenericActivity)
            }
        }
    }

    private fun checkOut(activity: GenericActivity) {
        GenericActivityCheckOutResult(activity).execute()
    }

    /**
     * Saves the same three keys that onRestoreInstanceState reads, so the order survives the
     * activity being recreated while the browser is in front.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Marks the pause that the delayed cancel check in processAutoDebitAdd looks at.
     */
    override fun onPause() {
        super.onPause()
        isPause = true
    }

    companion object {
        private const val TAG = "GenericActivity"

        /**
         * Logs the call and starts an activity for the given intent, doing nothing when the intent
         * is null.
         */
        @JvmStatic
        fun safedkStartActivity(
            activity: GenericActivity,
            intent: Intent?
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/taptap/payment/sdk/payments/GenericActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
