/*
 * Through TapPayment against the server stand-in: set up, query products, the payment region; and
 * what a signed-out user gets.
 */
package com.taptap.payment

import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.signedInPayment
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.api.bean.ProductDetails
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.sdk.TapLoginHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapPaymentTest {

    /**
     * Queries with a newly signed-in user and returns the callback's result, products and
     * unavailable ids together.
     */
    private fun query(ids: List<String>): Triple<TapPaymentResult, List<ProductDetails>, List<String>> {
        var answer: Triple<TapPaymentResult, List<ProductDetails>, List<String>>? = null
        signedInPayment().queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductIdList(ids).build()
        ) { result, products, unavailable -> answer = Triple(result, products, unavailable) }
        return await { answer }
    }

    @Test
    fun queriesKnownProductsAndNamesUnknownOnes() {
        // Unknown ids do not fail the query: the result stays OK and they come back in the third
        // list.
        val (result, products, unavailable) = query(listOf("gems_100", "season_pass", "no_such_product"))
        assertEquals(TapPaymentResult.OK, result.responseCode)
        assertEquals(listOf("100 Gems", "Season Pass"), products.map { it.name })
        assertEquals("$0.99", products[0].oneTimePurchaseOfferDetails.formattedPrice)
        // amount holds 99 for the price formatted as "$0.99".
        assertEquals(99L, products[0].oneTimePurchaseOfferDetails.amount)
        assertEquals("US", products[0].regionId)
        assertEquals(listOf("no_such_product"), unavailable)
    }

    @Test
    fun signedOutQueryAnswersNotLogin() {
        val payment = signedInPayment()
        // Logging out after TapPayment is built is enough, because the query answers NOT_LOGIN for
        // a user signed out at call time.
        TapLoginHelper.logout()
        var answer: TapPaymentResult? = null
        payment.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductIdList(listOf("gems_100")).build()
        ) { result, _, _ -> answer = result }
        assertEquals(ErrorCode.NOT_LOGIN.code, await { answer }.responseCode)
    }

    @Test
    fun paymentRegionIsTheUsersRegion() {
        val payment = signedInPayment()
        // paymentRegionSync gives the signed-in user's region, and null once nobody is signed in.
        assertEquals("US", payment.paymentRegionSync)
        TapLoginHelper.logout()
        assertEquals(null, payment.paymentRegionSync)
    }
}
