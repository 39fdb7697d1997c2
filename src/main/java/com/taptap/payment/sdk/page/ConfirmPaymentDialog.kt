/*
 * Shows a fixed-width modal that asks the user to confirm or cancel a payment. Each button passes
 * its tap to the caller's listener and then closes the dialog. The layout, window size, background
 * and listeners are all set in the initializer, so the dialog is ready as soon as it is built.
 */
package com.taptap.payment.sdk.page

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.utils.DensityUtils

internal class ConfirmPaymentDialog(
    private val context: Context,
    private val confirmClickListener: View.OnClickListener,
    private val cancelClickListener: View.OnClickListener
) : Dialog(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_confirm_payment, null).apply {
            setContentView(this)
        }.also { dialogView ->
            window?.let { window ->
                window.setLayout(DensityUtils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ContextCompat.getDrawable(window.context, R.drawable.dialog_confirm_region_bg))
            }
            setCanceledOnTouchOutside(false)
            dialogView.findViewById<TextView>(R.id.confirm).setOnClickListener {
                // The caller's listener runs before dismiss(), so the dialog is still showing
                // while the callback executes.
                confirmClickListener.onClick(it)
                dismiss()
            }
            dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                cancelClickListener.onClick(it)
                dismiss()
            }
        }
    }
}
