/*
 * The purchase page: the product, offer, region and channel rows of PaymentMethodAdapter, and the
 * pay button, which goes the selected channel's way: a new card to CreateNewCardPage, a saved card
 * through ConfirmPaymentDialog, any other channel straight to the result page.
 */
package com.taptap.payment.sdk.page

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.adapter.PaymentMethodAdapter
import com.taptap.payment.sdk.model.PurchasePageViewModel
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.entity.OfferEntity
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.net.entity.RegionEntity
import com.taptap.payment.sdk.utils.report
import kotlinx.coroutines.launch

/**
 * This page uses the same view-model argument as PurchaseResultPage, which observes the result
 * that pay sets going.
 */
internal class PurchasePage : MVVMFragment(
    R.layout.page_purchase,
    ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java)
), PaymentMethodAdapter.OnItemClickListener {
    /**
     * The view model is looked up on first use, after the fragment is attached, with no locking.
     */
    val viewModel: PurchasePageViewModel by lazy(LazyThreadSafetyMode.NONE) { this[PurchasePageViewModel::class] }
    private val adapter = PaymentMethodAdapter(itemClickListener = this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.list).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.close).setOnClickListener { requireActivity().finish() }
        // The page's height at click time is handed to CreateNewCardPage as its layout height.
        view.findViewById<View>(R.id.pay).setOnClickListener { pay(view.height) }
        viewModel.checkout.observe(viewLifecycleOwner) { checkout ->
            // The same channels (by hash), offer and region editor refresh only the region and price rows
            val shown = adapter.dataList.filterIsInstance<PaymentChannelEntity>().map { it.channel.methodHash }
            val items = viewModel.items()
            // This picks the offer texts and editor flags out of a row list, in list order. For
            // example, [Product, Offer("10% off"), Region(editor=true)] gives ["10% off", true],
            // so an added, removed or changed offer or flag makes the two lists differ.
            val rows = { list: List<PaymentItem> -> list.mapNotNull { (it as? OfferEntity)?.offer ?: (it as? RegionEntity)?.enableRegionEditor } }
            // For example, shown channels a and b with new methods a, b and c pass containsAll, so
            // only the region and price rows refresh; new methods holding only a lose b, and the
            // whole list is replaced.
            if (adapter.dataList.isEmpty() || !checkout.methods.map { it.methodHash }.containsAll(shown) || rows(items) != rows(adapter.dataList)) {
                adapter.setList(items)
            } else {
                adapter.notifyRegion(checkout.region)
                adapter.notifyPrice(checkout.price)
            }
        }
    }

    private fun pay(height: Int) {
        // With no channel selected the pay button does nothing. A new card takes the first product
        // row (null if there is none) and the account id (empty if there is none); a saved card
        // asks for confirmation first, and cancelling does nothing.
        when (val method = viewModel.selected ?: return) {
            is METHOD.STRIPE.NEW -> findNavController().navigate(
                R.id.purchaseToNewCardPage,
                bundleOf(
                    CreateNewCardPage.INTENT_PRODUCT_DETAIL_PARAMS to adapter.dataList.filterIsInstance<ProductEntity>().firstOrNull(),
                    CreateNewCardPage.INTENT_EXTRA_PARAMS to (viewModel.accountId ?: ""),
                    CreateNewCardPage.INTENT_LAYOUT_HEIGHT to height
                )
            )

            is METHOD.STRIPE.CARD -> ConfirmPaymentDialog(requireContext(), { payWith(method) }, {}).show()
            else -> payWith(method)
        }
    }

    private fun payWith(method: METHOD) {
        // The payment starts before navigating, and the result page shows "processing" while the
        // result is still null.
        viewModel.pay(method)
        findNavController().navigate(R.id.purchaseToResultPage)
    }

    override fun onChooseRegionClick(view: View, regionEntity: RegionEntity) {
        // A region row that cannot be edited ignores the click.
        if (!regionEntity.enableRegionEditor) return
        lifecycleScope.launch {
            // If the regions fail to load, the failure is only logged and no dialog opens.
            val regions = try {
                viewModel.regions()
            } catch (e: Throwable) {
                report(e)
                return@launch
            }
            // The dialog's item index selects from the same regions list that its names were built
            // from.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.page_payment_choose_your_country)
                .setItems(regions.map { it.name }.toTypedArray()) { _, which -> viewModel.updateRegion(regions[which]) }
                .show()
        }
    }

    override fun onPaymentChannelClick(view: View, paymentChannelEntity: PaymentChannelEntity, position: Int) {
        // Only rows whose selected state changes are notified. For example, clicking row 3 while
        // row 2 is selected clears row 2 and checks row 3, which is two notifications.
        adapter.dataList.forEachIndexed { index, item ->
            if (item is PaymentChannelEntity && item.selected != (item === paymentChannelEntity)) {
                item.selected = item === paymentChannelEntity
                adapter.notifyPaymentChannelCheck(index, item)
            }
        }
        // The selection is kept on the view model because pay reads it from there.
        viewModel.selected = paymentChannelEntity.channel
    }

    override fun onViewAllPaymentChannelClick(view: View, paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int) {
        // expanded is set before items() is called, so the rebuilt list is made from the expanded
        // state.
        viewModel.expanded = true
        adapter.setList(viewModel.items())
    }
}
