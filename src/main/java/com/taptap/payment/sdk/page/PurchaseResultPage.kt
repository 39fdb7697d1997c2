/*
 * The purchase result page: says that the payment is being processed, that it was paid, or why
 * it failed; closing it ends the screen, which reports the outcome.
 */
package com.taptap.payment.sdk.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.model.PurchasePageViewModel

internal class PurchaseResultPage : MVVMFragment(
    R.layout.page_purchase_result,
    ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java)
) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val text = view.findViewById<TextView>(R.id.result_text)
        this[PurchasePageViewModel::class].result.observe(viewLifecycleOwner) {
            text.text = when {
                it == null -> getString(R.string.page_purchase_processing)
                it.responseCode == TapPaymentResult.OK -> getString(R.string.page_purchase_paid)
                else -> it.message
            }
        }
        view.findViewById<View>(R.id.close).setOnClickListener { requireActivity().finish() }
    }
}
