/*
 * The product summary: name, price and, when it differs, the struck-through original price.
 * Built in code by PaymentMethodAdapter and from page_create_new_card's layout.
 */
package com.taptap.payment.sdk.adapter

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.net.entity.ProductEntity

/**
 * The attrs constructor lets layouts inflate it; its three text views are made in code either way.
 */
class PaymentProductDetailView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val nameView = TextView(context)
    val priceView = TextView(context)
    /**
     * The strike-through flag is ORed into the existing paint flags so the others stay set.
     */
    val originPriceView = TextView(context).also { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }

    init {
        orientation = VERTICAL
        listOf(nameView, priceView, originPriceView).forEach {
            it.setTextColor(ContextCompat.getColor(context, R.color.TapInternational_Color_PrimaryWhite))
            addView(it)
        }
        // Only the name is enlarged; both prices keep the default size.
        nameView.textSize = 18f
    }

    fun update(product: ProductEntity) {
        nameView.text = product.name
        updatePrice(product.formatPrice, product.originPrice)
    }

    fun updatePrice(format: String, origin: String) {
        priceView.text = format
        originPriceView.text = origin
        // For example format "$0.99" with origin "$1.99" shows both; origin "$0.99" or "" hides
        // the original price.
        originPriceView.visibility = if (origin.isEmpty() || origin == format) View.GONE else View.VISIBLE
    }
}
