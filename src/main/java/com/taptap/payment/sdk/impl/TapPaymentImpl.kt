/*
 * What TapPayment's calls do: each asks the payment server through PaymentNet and answers its
 * listener on the main thread; launchBillingFlow opens the purchase screen.
 */
package com.taptap.payment.sdk.impl

import android.app.Activity
import android.content.Intent
import com.taptap.payment.api.BillingFlowParams
import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.FinishPurchaseResponseListener
import com.taptap.payment.api.ProductDetailsResponseListener
import com.taptap.payment.api.PurchaseUpdatedListener
import com.taptap.payment.api.PurchasesResponseListener
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.api.bean.ProductDetails
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.activity.PurchaseActivity
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

/**
 * A PaymentException gives its own code, any other failure INTERNAL_SERVER_ERROR.
 */
fun Throwable.toResult() = TapPaymentResult(
    ((this as? PaymentException)?.code ?: ErrorCode.INTERNAL_SERVER_ERROR).code,
    message ?: ""
)

/**
 * Shared success result with an empty message, returned by every call that succeeds.
 */
private val OK = TapPaymentResult(TapPaymentResult.OK, "")

class TapPaymentImpl {
    // MainScope runs its coroutines on the main dispatcher with a supervisor job, so listeners are
    // called on the main thread and one failed call does not cancel the others.
    private val scope = MainScope()

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, clientId: String?, listener: ProductDetailsResponseListener) {
        scope.launch {
            try {
                // A null client id is sent as ""; openUserId stays null when no user is signed in.
                val request = PRODUCT_DETAIL.QUERY.REQUEST().also {
                    it.ids = params.productIdList
                    it.clientId = clientId ?: ""
                    it.openUserId = TapSDKManager.user?.openId
                }
                // encodeToStringMap flattens the request's serializable fields into a string map
                // that PaymentNet sends.
                val response = PaymentNet.call<PRODUCT_DETAIL.QUERY.RESPONSE>(
                    PaymentNet.CONFIG.PRODUCTS.QUERY, Properties.encodeToStringMap(request)
                )
                // A null unavailable list from the server becomes an empty list.
                listener.onProductDetailsResponse(
                    OK, response.list.map { it.to<ProductDetails>() }, response.unavailableProductIds ?: emptyList()
                )
            } catch (e: Throwable) {
                // On any failure every requested id is reported unavailable and no products are
                // given.
                listener.onProductDetailsResponse(e.toResult(), emptyList(), params.productIdList)
            }
        }
    }

    fun finishPurchaseAsync(params: FinishPurchaseParams, listener: FinishPurchaseResponseListener) {
        scope.launch {
            // The try is an expression, so the listener is called exactly once, with OK or the
            // failure's result; the returned order itself is discarded.
            val result = try {
                PaymentNet.call<ORDERS.ORDER>(
                    PaymentNet.CONFIG.ORDERSV2.FINISH,
                    listOfNotNull(
                        "purchase_token" to params.purchaseToken,
                        params.id?.let { "id" to it },
                        params.orderToken?.let { "order_token" to it }
                    ).toMap()
                )
                OK
            } catch (e: Throwable) {
                e.toResult()
            }
            listener.onFinishPurchaseResponse(result, params.purchaseToken)
        }
    }

    fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener) {
        scope.launch {
            try {
                val response = PaymentNet.call<ORDERS.LIST.RESPONSE>(
                    PaymentNet.CONFIG.ORDERSV2.UNFINISHED, mapOf("client_id" to (clientId ?: ""))
                )
                // to() infers Purchase from the listener's parameter type.
                listener.onQueryPurchasesResponse(OK, response.list.map { it.to() })
            } catch (e: Throwable) {
                listener.onQueryPurchasesResponse(e.toResult(), emptyList())
            }
        }
    }

    /**
     * Blocks until the server answers; null when the call fails.
     */
    fun getPaymentRegionSync(): String? = runBlocking(Dispatchers.IO) {
        // runBlocking blocks the calling thread until the IO call ends, the main thread included;
        // a failure is reported and becomes null.
        try {
            PaymentNet.call<REGION>(PaymentNet.CONFIG.REGIONS.CURRENT).id
        } catch (e: Throwable) {
            report(e)
            null
        }
    }

    /**
     * Answers at once: an error when params carry no product, else OK once the purchase screen
     * is started. The screen reports the purchase's end to the listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams, listener: PurchaseUpdatedListener): TapPaymentResult {
        // The Elvis return ends the call before anything is started, so the listener is never
        // called in this case.
        val product = params.productDetailsParams?.productDetails
            ?: return TapPaymentResult(ErrorCode.PAYMENT_FAILED.code, "BillingFlowParams has no product details")
        // Stored before starting so that PurchaseActivity.onDestroy finds it; it replaces any
        // earlier listener.
        PurchaseActivity.listener = listener
        // A plain start, not for a result: the outcome reaches the app only through the listener;
        // a null account id is sent as a null extra.
        activity.startActivity(
            Intent(activity, PurchaseActivity::class.java)
                .putExtra(PurchaseActivity.EXTRA_PRODUCT_ID, product.id)
                .putExtra(PurchaseActivity.EXTRA_ACCOUNT_ID, params.obfuscatedAccountId)
        )
        return OK
    }
}
