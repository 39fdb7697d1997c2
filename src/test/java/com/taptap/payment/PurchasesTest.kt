/*
 * Through TapPayment: list the unfinished purchases, finish one.
 */
package com.taptap.payment

import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.server
import com.taptap.payment.TestSupport.signedInPayment
import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.TapPayment
import com.taptap.payment.api.bean.Purchase
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ORDERS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    /**
     * Turns the callback into a return value. The callback stores the list, and await idles the
     * main looper until it is set or ten seconds pass.
     */
    private fun TapPayment.unfinished(): List<Purchase> {
        var answer: List<Purchase>? = null
        queryUnfinishedPurchaseAsync { result, purchases ->
            assertEquals(TapPaymentResult.OK, result.responseCode)
            answer = purchases
        }
        return await { answer }
    }

    /**
     * The callback must echo the token it was given, and its response code is returned.
     */
    private fun TapPayment.finish(token: String): Int {
        var answer: Int? = null
        finishPurchaseAsync(FinishPurchaseParams.newBuilder().setPurchaseToken(token).build()) { result, finished ->
            assertEquals(token, finished)
            answer = result.responseCode
        }
        return await { answer }
    }

    /** An order of the signed-in user, as the purchase page creates it; test code marks it paid. */
    private fun paidOrder(productId: String) = runBlocking {
        // Going through PaymentNet skips the purchase page. The order is then marked paid in the
        // server's map so it counts as unfinished.
        PaymentNet.call<ORDERS.ORDER>(
            PaymentNet.CONFIG.ORDERSV2.CREATE,
            mapOf("goods_open_id" to productId, "method" to "stripe", "method_hash" to "new-card")
        )
    }.also { server.orders[it.id]!!.status = "paid" }

    @Test
    fun listsPaidPurchasesAndFinishesOne() {
        val payment = signedInPayment()
        // A newly signed-in user starts with no unfinished purchases.
        assertEquals(emptyList<Purchase>(), payment.unfinished())
        val first = paidOrder("gems_100")
        val second = paidOrder("season_pass")
        // Unfinished purchases come back in the order they were created.
        assertEquals(listOf("gems_100", "season_pass"), payment.unfinished().map { it.productId })
        // Finishing one removes it from the list. Finishing the same token again gives
        // ORDER_NOT_APPROVED instead of OK.
        assertEquals(TapPaymentResult.OK, payment.finish(first.purchaseToken))
        assertEquals(listOf(second.id), payment.unfinished().map { it.id })
        assertEquals(ErrorCode.ORDER_NOT_APPROVED.code, payment.finish(first.purchaseToken))
    }

    @Test
    fun finishingAnUnknownTokenFails() {
        // An unknown token gives PAYMENT_FAILED, not ORDER_NOT_APPROVED.
        assertEquals(ErrorCode.PAYMENT_FAILED.code, signedInPayment().finish("no-such-token"))
    }
}
