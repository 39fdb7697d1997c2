/*
 * Records the confirm-purchase response time, then calls the activity's returnResult with no
 * error.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class GenericActivityCheckOutResult(private val activity: GenericActivity) {

    fun execute() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        activity.returnResult(null)
    }
}
