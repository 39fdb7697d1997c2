/*
 * The browser channel: the app's own return address that the payment page redirects to, and the
 * intent that starts GenericActivity for a page.
 */
package com.taptap.payment.sdk.payments

import android.content.Context
import android.content.Intent

object GenericPayment {
    fun RESULT_URL(context: Context) = "tappayment://${context.packageName}/result"

    fun intent(context: Context, orderId: String, method: String, url: String?, needAuthCode: Boolean) =
        Intent(context, GenericActivity::class.java)
            .putExtra("order", orderId)
            .putExtra("method", method)
            .putExtra("url", url)
            .putExtra("needAuthCode", needAuthCode)
}
