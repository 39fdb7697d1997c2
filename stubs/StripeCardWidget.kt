/*
 * Stand-in for the Stripe Android SDK's card form (billing service client): number, expiry
 * (MM/YY) and CVC fields, checked as they are typed.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.stripe.android.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.CardParams

class CardMultilineWidget(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val numberField = EditText(context).also { it.hint = "Card number" }
    val expiryField = EditText(context).also { it.hint = "MM/YY" }
    val cvcField = EditText(context).also { it.hint = "CVC" }
    private var callback: ((Boolean, Set<String>) -> Unit)? = null

    init {
        orientation = VERTICAL
        listOf(numberField, expiryField, cvcField).forEach {
            addView(it)
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    callback?.invoke(invalidFields().isEmpty(), invalidFields())
                }
            })
        }
    }

    /**
     * Only digit counts and the month are checked here, while Stripe's widget also runs a Luhn
     * check on the number, rejects expiry dates in the past and ties the CVC length to the card
     * brand.
     */
    private fun invalidFields(): Set<String> {
        val expiry = expiryField.text.split("/").mapNotNull { it.trim().toIntOrNull() }
        return setOfNotNull(
            "number".takeIf { numberField.text.count { it.isDigit() } !in 13..19 },
            "expiry".takeIf { expiry.size != 2 || expiry[0] !in 1..12 },
            "cvc".takeIf { cvcField.text.count { it.isDigit() } !in 3..4 }
        )
    }

    fun validateAllFields() = invalidFields().isEmpty()

    val cardParams: CardParams?
        get() = if (validateAllFields()) {
            val expiry = expiryField.text.split("/").map { it.trim().toInt() }
            CardParams(numberField.text.filter { it.isDigit() }.toString(), expiry[0], 2000 + expiry[1] % 100, cvcField.text.toString())
        } else null

    fun setCardValidCallback(callback: (isValid: Boolean, invalidFields: Set<String>) -> Unit) {
        this.callback = callback
        callback(validateAllFields(), invalidFields())
    }
}
