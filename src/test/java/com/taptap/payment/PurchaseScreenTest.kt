/*
 * launchBillingFlow opens the purchase screen, the page lists product, offer, region and channels,
 * and the screen's end reaches the PurchaseUpdatedListener.
 */
package com.taptap.payment

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.clickText
import com.taptap.payment.TestSupport.launch
import com.taptap.payment.TestSupport.signedInPayment
import com.taptap.payment.TestSupport.texts
import com.taptap.payment.api.BillingFlowParams
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.adapter.PaymentMethodAdapter
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {

    @Test
    fun pageListsProductAndChannelsAndClosingReportsCancel() {
        // Before it is expanded, the list shows the product, its two amounts, the discount, the
        // region, only the saved card and the expand row.
        val launch = launch("gems_100")
        val list = launch.view<RecyclerView>(R.id.list)
        await { list.takeIf { texts(it).contains("Visa •••• 4242") } }
        assertEquals(
            listOf("100 Gems", "$0.99", "$1.98", "50% off", "United States", "Visa •••• 4242", "View all payment methods"),
            texts(list)
        )
        clickText(list, "View all payment methods")
        // After expanding, dataList holds every US channel in this order. filterIsInstance drops
        // the adapter's rows that are not channels.
        await { list.takeIf { texts(it).contains("PayPal") } }
        val adapter = list.adapter as PaymentMethodAdapter
        assertEquals(
            listOf("New card", "Visa •••• 4242", "PayPal", "Wallet (browser)", "Add a wallet for automatic payments", "Bank transfer"),
            adapter.dataList.filterIsInstance<PaymentChannelEntity>().map { it.name }
        )
        clickText(list, "PayPal")
        // After the click, PayPal is the only selected channel in the list.
        assertEquals(listOf("PayPal"), adapter.dataList.filterIsInstance<PaymentChannelEntity>().filter { it.selected }.map { it.name })
        // Closing without paying gives the listener PAYMENT_CANCEL and no purchase.
        launch.close(R.id.close)
        assertEquals(ErrorCode.PAYMENT_CANCEL.code, launch.updated!!.first.responseCode)
        assertNull(launch.updated!!.second)
    }

    @Test
    fun changingRegionRefreshesPriceAndChannels() {
        val launch = launch("gems_100")
        val list = launch.view<RecyclerView>(R.id.list)
        clickText(list, "United States")
        // The region dialog appears only after the looper has run, so it is awaited before its
        // entry is clicked.
        clickText(await { ShadowDialog.getLatestDialog()?.window?.decorView }, "United Kingdom")
        await { list.takeIf { texts(it).contains("£0.79") } }
        // The United Kingdom brings prices in pounds and another discount. Only the first five
        // rows are compared because the channels follow them.
        assertEquals(listOf("100 Gems", "£0.79", "£0.99", "20% off", "United Kingdom"), texts(list).take(5))
        clickText(list, "United Kingdom")
        // takeIf on Japan keeps await from returning the earlier dialog or one whose list has not
        // been filled yet.
        clickText(await { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { texts(it).contains("Japan") } }, "Japan")
        await { list.takeIf { texts(it).contains("Convenience store") } }
        // Japan shows one price and no discount, and offers only New card and Convenience store,
        // with no saved card.
        assertEquals(listOf("100 Gems", "¥160", "Japan", "New card", "Convenience store"), texts(list))
    }

    @Test
    fun launchWithoutProductAnswersAnErrorAndOpensNothing() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without product details, launchBillingFlow answers PAYMENT_FAILED itself.
        val result = signedInPayment().launchBillingFlow(host, BillingFlowParams.newBuilder().build()) { _, _ -> }
        assertEquals(ErrorCode.PAYMENT_FAILED.code, result.responseCode)
        // The host never starts the purchase screen.
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
