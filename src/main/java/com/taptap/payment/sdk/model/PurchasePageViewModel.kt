/*
 * The purchase screen's state, shared by its pages: the product's checkout and the list rows made
 * from it, the selected channel, the order being paid and the outcome. pay creates the order and
 * hands the channel's activity to the screen through launch; onChannelResult takes that activity's
 * "error" extra and, when it is null, asks the server for the order.
 */
package com.taptap.payment.sdk.model

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.taptap.payment.api.bean.Purchase
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.impl.toResult
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.net.bean.REGIONS
import com.taptap.payment.sdk.net.entity.OfferEntity
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.net.entity.RegionEntity
import com.taptap.payment.sdk.payments.BraintreeCheckOutActivity
import com.taptap.payment.sdk.payments.GenericPayment
import com.taptap.payment.sdk.payments.StripeActivity
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

/**
 * AndroidViewModel gives the application context for building intents and reading strings without
 * holding the activity.
 */
class PurchasePageViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * lateinit: PurchaseActivity sets it in onCreate before load; reading it earlier throws.
     */
    lateinit var productId: String
    var accountId: String? = null

    /**
     * Null until the first load succeeds; items and channels read it, giving empty lists until
     * then.
     */
    val checkout = MutableLiveData<CHECKOUTV2.RESPONSE>()
    val channels: List<METHOD> get() = checkout.value?.methods ?: emptyList()
    var selected: METHOD? = null
    var expanded = false

    /**
     * One-shot: PurchaseActivity resets it to null before starting the intent.
     */
    val launch = MutableLiveData<Intent?>()
    /**
     * Null while the purchase is pending; any non-null value is what onDestroy reports.
     */
    val result = MutableLiveData<TapPaymentResult?>()
    var order: ORDERS.ORDER? = null
    var purchase: Purchase? = null

    fun load() = viewModelScope.launch {
        try {
            val response = PaymentNet.call<CHECKOUTV2.RESPONSE>(
                PaymentNet.CONFIG.CHECKOUTV2,
                Properties.encodeToStringMap(CHECKOUTV2.REQUEST().also { it.openId = productId })
            )
            // Keeps the selection across reloads by matching method and hash, else the last-used
            // channel, else the first; null when there are no methods.
            selected = response.methods.firstOrNull { it.same(selected) }
                ?: response.methods.firstOrNull { it.same(response.lastUsedMethod) } ?: response.methods.firstOrNull()
            // Set after selected, so observers rebuilding rows already see the new selection.
            checkout.value = response
        } catch (e: Throwable) {
            // A failed load becomes the outcome the screen reports when it closes.
            result.value = e.toResult()
        }
    }

    /**
     * Compares by method and methodHash, so methods from different responses can match; null never
     * matches.
     */
    private fun METHOD.same(other: METHOD?) = other != null && method == other.method && methodHash == other.methodHash

    /**
     * The rows: product, offer where the price has a discount, region, then the channels. Where
     * the checkout names a last-used channel and the list is not expanded, only that channel and
     * the view-all row are shown.
     */
    fun items(): List<PaymentItem> {
        val response = checkout.value ?: return emptyList()
        // For example, with four channels, one of them last used and the list not expanded, one
        // channel row plus view-all is shown; expanded, all four and no view-all.
        val shown = if (!expanded && response.lastUsedMethod != null) channels.filter { it.same(response.lastUsedMethod) } else channels
        // listOfNotNull drops the offer row unless discountRate is above zero; a rate of 20 shows
        // "20%".
        return listOfNotNull(
            ProductEntity(response.name, response.price.formatPrice, response.price.originalPrice),
            OfferEntity("${response.price.discountRate}%").takeIf { response.price.discountRate > 0 },
            RegionEntity(response.region, response.region.regionEditable)
        ) + shown.map { PaymentChannelEntity(it.text, it.icon, it.method, it.activated, it === selected, it) } +
            listOfNotNull(PaymentViewAllChannelEntity().takeIf { shown.size < channels.size })
    }

    /**
     * Failures are not caught here; they reach the caller.
     */
    suspend fun regions() = PaymentNet.call<REGIONS.LIST.RESPONSE>(PaymentNet.CONFIG.REGIONS.LIST).regions

    fun updateRegion(region: REGION) = viewModelScope.launch {
        try {
            PaymentNet.call<REGIONS.UPDATE.RESPONSE>(
                PaymentNet.CONFIG.REGIONS.UPDATE,
                Properties.encodeToStringMap(REGIONS.UPDATE.REQUEST().also { it.region = region.id ?: "" })
            )
            // Reloads so prices and channels follow the new region; load keeps the selection by
            // match.
            load()
        } catch (e: Throwable) {
            result.value = e.toResult()
        }
    }

    fun newCardMethodPay(method: METHOD.STRIPE.NEW) = pay(method)

    fun pay(method: METHOD) = viewModelScope.launch {
        // Clears an earlier failure so a retry starts from the pending state.
        result.value = null
        try {
            val order = PaymentNet.call<ORDERS.ORDER>(
                PaymentNet.CONFIG.ORDERSV2.CREATE,
                Properties.encodeToStringMap(ORDERS.CREATE.REQUEST().also {
                    it.openId = productId
                    it.method = method.method
                    it.methodHash = method.methodHash
                    it.accountId = accountId
                })
            )
            // Kept for onChannelResult, which asks the server for this order's status.
            this@PurchasePageViewModel.order = order
            val context = getApplication<Application>()
            // Setting launch makes PurchaseActivity start the intent: cards go to Stripe with the
            // saved method's id or the new card's params and a null client secret sent as "",
            // generic methods to GenericPayment with the auto-debit flag for AUTO_DEBIT_ADD, all
            // others to Braintree.
            launch.value = when {
                method is METHOD.STRIPE.NEW || method is METHOD.STRIPE.CARD -> Intent(context, StripeActivity::class.java)
                    .putExtra(StripeActivity.ARG_TOKEN_KEY, order.publishableKey)
                    .putExtra(StripeActivity.ARG_ORDER_ID_KEY, order.id)
                    .putExtra(
                        StripeActivity.ARG_PARAMS_KEY, ConfirmPaymentIntentParams(
                            order.clientSecret ?: "",
                            (method as? METHOD.STRIPE.CARD)?.params?.id,
                            (method as? METHOD.STRIPE.NEW)?.params
                        )
                    )
                    .putExtra(StripeActivity.ARG_LAUNCH_KEY, true)

                method.isGeneric -> GenericPayment.intent(
                    context, order.id, method.method, order.url, method.type == METHOD.TYPE.AUTO_DEBIT_ADD
                )

                else -> Intent(context, BraintreeCheckOutActivity::class.java)
                    .putExtra("order", order.id)
                    .putExtra("token", order.clientToken)
                    .putExtra("launch", true)
            }
        } catch (e: Throwable) {
            result.value = e.toResult()
        }
    }

    fun onChannelResult(error: Throwable?) = viewModelScope.launch {
        try {
            // A PaymentException keeps its code, for example PAYMENT_CANCEL; any other error
            // becomes PAYMENT_FAILED with its message.
            if (error != null) throw error as? PaymentException ?: PaymentException(ErrorCode.PAYMENT_FAILED, error.message)
            // order!! throws when no order was created; the catch below turns that into
            // INTERNAL_SERVER_ERROR through toResult.
            val paid = PaymentNet.call<ORDERS.ORDER>(
                PaymentNet.CONFIG.ORDERSV2.DETAIL,
                mapOf("id" to order!!.id)
            )
            // Even when the channel returned no error, an order still "unpaid" ends as
            // PAYMENT_FAILED with the localized failure message.
            if (paid.status == "unpaid") {
                throw PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getApplication<Application>().getString(R.string.page_purchase_on_payment_failed)
                )
            }
            // purchase is set before result, so onDestroy reports the purchase together with OK.
            purchase = paid.to()
            result.value = TapPaymentResult(TapPaymentResult.OK, "")
        } catch (e: Throwable) {
            result.value = e.toResult()
        }
    }
}
