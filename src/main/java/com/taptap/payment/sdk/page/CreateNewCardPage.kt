/*
 * Hosts a card-entry form where the user enters new card details. It then pays for a product
 * through a view model obtained from the base fragment, and moves to the purchase result page.
 * Fragment arguments supply the product summary to show, an extra string that is forwarded
 * unchanged, and the page height used in portrait. Views are looked up in onViewCreated and kept
 * in nullable fields. The card widget's validity callback enables or disables the pay button.
 * Tracking events record the page view, buy clicks and the time spent until the view is destroyed.
 */
package com.taptap.payment.sdk.page

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.adapter.PaymentProductDetailView
import com.taptap.payment.sdk.model.PurchasePageViewModel
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.utils.DensityUtils
import com.taptap.payment.track.TapPaymentBusinessTrack

internal class CreateNewCardPage: MVVMFragment(
    R.layout.page_create_new_card,
    ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java)
) {
    /**
     * Created lazily without locking; in this file it is read only from the pay button's click
     * handler on the main thread.
     */
    val viewModel: PurchasePageViewModel by lazy(LazyThreadSafetyMode.NONE) { this[PurchasePageViewModel::class] }

    private val productDetails by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable(INTENT_PRODUCT_DETAIL_PARAMS) as? ProductEntity
    }
    private val extra by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(INTENT_EXTRA_PARAMS) ?: ""
    }
    private val layoutHeight by lazy(LazyThreadSafetyMode.NONE) {
        // getInt returns 0 when arguments exist but lack the key, so the 200dp fallback is used
        // only when the fragment has no arguments at all.
        arguments?.getInt(INTENT_LAYOUT_HEIGHT) ?: DensityUtils.dpToPx(200f).toInt()
    }
    var closeView: ImageView? = null
    var productDetailView: PaymentProductDetailView? = null
    var payView: TextView? = null
    var createNewCardView: CardMultilineWidget? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // In portrait the root view takes the height passed in the arguments; in landscape it
            // fills its container.
            if ( requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                it.layoutParams?.height = layoutHeight
            } else {
                it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)
        createNewCardView = view.findViewById(R.id.create_new_card_view)
        TapPaymentBusinessTrack.CreateNewPage.pageView()
        TapPaymentBusinessTrack.CreateNewPage.viewDialog()
        // With no product passed, the summary card is hidden instead of being filled with empty
        // data.
        if (productDetails == null) {
            productDetailView?.visibility = View.GONE
        } else {
            productDetailView?.visibility = View.VISIBLE
            productDetailView?.update(productDetails!!)
        }
        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }
        payView?.setOnClickListener {
            createNewCardView?.also { cardView ->
                if (cardView.validateAllFields()) {
                    // Only the first channel of the new-Stripe-card type is used. If the view
                    // model has none, no payment starts, no buy event is tracked and the page stays.
                    viewModel.channels.filterIsInstance(METHOD.STRIPE.NEW::class.java).firstOrNull()?.also {
                        // The widget's card parameters are attached to the channel before the pay
                        // call, so newCardMethodPay receives the entered card.
                        it.params = cardView.cardParams
                        TapPaymentBusinessTrack.CreateNewPage.clickBuy(true)
                        viewModel.newCardMethodPay(it)
                    } ?: return@setOnClickListener
                } else {
                    TapPaymentBusinessTrack.CreateNewPage.clickBuy(false)
                    return@setOnClickListener
                }
            }
            // Only a started payment goes on to the result page, with the same product and extra
            // forwarded so it can show them.
            findNavController().navigate(
                R.id.newCardToPurchaseResultPage,
                bundleOf(
                    INTENT_PRODUCT_DETAIL_PARAMS to productDetails,
                    INTENT_EXTRA_PARAMS to extra
                )
            )
        }
        // Until the widget reports every field valid, the pay button stays at half opacity and
        // disabled.
        createNewCardView?.setCardValidCallback { isValid, invalidFields ->
            payView?.alpha = if (isValid) 1.0f else 0.5f
            payView?.isEnabled = isValid
        }
    }

    override fun onDestroyView() {
        // Page time is tracked before the base class tears the view down.
        TapPaymentBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    companion object {
        const val INTENT_PRODUCT_DETAIL_PARAMS = "product_detail"
        const val INTENT_EXTRA_PARAMS = "extra"
        const val INTENT_LAYOUT_HEIGHT = "layout_height"
    }
}
