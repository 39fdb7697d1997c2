/*
 * Records the confirm-purchase response time, then passes the stored authorization error, which
 * may be null, to the activity's returnResult.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class GenericActivityAutoDebitAddResult(private val activity: GenericActivity, private val authorizeError: Throwable?) {

    fun execute() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        activity.returnResult(authorizeError)
    }
}
