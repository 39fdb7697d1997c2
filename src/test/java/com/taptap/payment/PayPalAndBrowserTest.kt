/*
 * PayPal through BraintreeCheckOutActivity, the browser checkout and the browser's auto-debit
 * through GenericActivity, joined to the purchase page; and the auto-debit redirect's rules and
 * retries.
 */
package com.taptap.payment

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.braintreepayments.api.PayPalClient
import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.clickText
import com.taptap.payment.TestSupport.launch
import com.taptap.payment.TestSupport.server
import com.taptap.payment.TestSupport.signedInPayment
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.adapter.PaymentMethodAdapter
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.payments.BraintreeCheckOutActivity
import com.taptap.payment.sdk.payments.GenericActivity
import com.taptap.payment.sdk.payments.GenericPayment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayPalAndBrowserTest {

    /**
     * Both values below are process-wide. A leftover nonce would let later PayPal flows authorize,
     * and the server property must point back at the server because confirmAutoDebitRetries...
     * aims it at a closed port.
     */
    @After
    fun unpaid() {
        PayPalClient.nonce = null
        System.setProperty("taptap.payment.server", "${server.address}/")
    }

    /**
     * Expands the methods, scrolls to the named channel so its row is laid out and clickText can
     * find it, selects it and presses pay. The caller then runs the activity that the channel
     * starts.
     */
    private fun payWith(channel: String): TestSupport.Launch {
        val launch = launch("gems_100")
        val list = launch.view<RecyclerView>(R.id.list)
        clickText(list, "View all payment methods")
        list.scrollToPosition((list.adapter as PaymentMethodAdapter).dataList.indexOfFirst { (it as? PaymentChannelEntity)?.name == channel })
        clickText(list, channel)
        launch.view<View>(R.id.pay).performClick()
        return launch
    }

    /**
     * Passed to channel as prepare: it marks the order named in the intent's "order" extra as paid
     * before the channel activity runs.
     */
    private fun markPaid(intent: Intent) {
        server.orders[intent.getStringExtra("order")]!!.status = "paid"
    }

    /**
     * Waits until close is shown and no text starting with "Processing" remains, so the screen
     * holds its final result. It then closes the screen and returns what the listener received.
     */
    private fun TestSupport.Launch.end(): Pair<TapPaymentResult, com.taptap.payment.api.bean.Purchase?> {
        await { activity.findViewById<View>(R.id.close)?.takeIf { texts().none { it.startsWith("Processing") } } }
        close(R.id.close)
        return updated!!
    }

    /**
     * Collects every shown text in the screen's window, not only those in the list.
     */
    private fun TestSupport.Launch.texts() = TestSupport.texts(activity.window.decorView)

    @Test
    fun payPalDeclinedByTheStandInEndsInFailure() {
        val launch = payWith("PayPal")
        val intent = launch.channel(BraintreeCheckOutActivity::class.java)
        // The client token is built from the order id, so an order "o1" would give "ctoken-o1".
        assertEquals("ctoken-${intent.getStringExtra("order")}", intent.getStringExtra("token"))
        assertTrue(intent.getBooleanExtra("launch", false))
        // With no nonce set, PayPal ends without authorizing, and the screen reports
        // PAYMENT_FAILED.
        assertEquals(ErrorCode.PAYMENT_FAILED.code, launch.end().first.responseCode)
    }

    @Test
    fun payPalNonceAuthorizesThePaidOrder() {
        // A nonce lets the PayPal flow succeed, and markPaid makes the order check see the order
        // paid.
        PayPalClient.nonce = "nonce-1"
        val launch = payWith("PayPal")
        launch.channel(BraintreeCheckOutActivity::class.java, prepare = ::markPaid)
        val (result, purchase) = launch.end()
        assertEquals(TapPaymentResult.OK, result.responseCode)
        assertEquals("gems_100", purchase!!.productId)
    }

    @Test
    fun browserCheckoutEndsUnpaidOrPaid() {
        val unpaid = payWith("Wallet (browser)")
        // pause then resume acts out the user returning from the browser, and channel then waits
        // for GenericActivity to finish.
        val intent = unpaid.channel(GenericActivity::class.java) { it.pause().resume() }
        // The browser opens the server's /pay/<order> page, and browser checkout asks for no auth
        // code.
        assertEquals("${server.address}/pay/${intent.getStringExtra("order")}", intent.getStringExtra("url"))
        assertFalse(intent.getBooleanExtra("needAuthCode", true))
        // An order that is still unpaid on return gives PAYMENT_FAILED. The same flow after
        // markPaid gives OK.
        assertEquals(ErrorCode.PAYMENT_FAILED.code, unpaid.end().first.responseCode)

        val paid = payWith("Wallet (browser)")
        paid.channel(GenericActivity::class.java, prepare = ::markPaid) { it.pause().resume() }
        assertEquals(TapPaymentResult.OK, paid.end().first.responseCode)
    }

    /**
     * Builds the VIEW intent that comes back after the wallet step. It defaults to
     * GenericPayment's result URL with an authCode query, and tests change path or query to break
     * one rule at a time.
     */
    private fun redirect(query: String = "?authCode=code-1", path: String = GenericPayment.RESULT_URL(RuntimeEnvironment.getApplication())) =
        Intent(Intent.ACTION_VIEW, Uri.parse(path + query))

    @Test
    fun autoDebitRedirectWithAuthCodeAuthorizes() {
        val launch = payWith("Add a wallet for automatic payments")
        val intent = launch.channel(GenericActivity::class.java, prepare = ::markPaid) {
            // The redirect arrives through onNewIntent between pause and resume, as when a link
            // brings the running activity back.
            it.pause().newIntent(redirect()).resume()
        }
        // The auto-debit channel, unlike browser checkout, needs an auth code.
        assertTrue(intent.getBooleanExtra("needAuthCode", false))
        val (result, purchase) = launch.end()
        assertEquals(TapPaymentResult.OK, result.responseCode)
        assertEquals("gems_100", purchase!!.productId)
    }

    /** Runs GenericActivity on a redirect for an order and gives its "error" extra. */
    private fun autoDebit(order: String, redirect: Intent): PaymentException? {
        // The redirect itself is the starting intent. The caller must have signed in first.
        val controller = Robolectric.buildActivity(
            GenericActivity::class.java,
            redirect.putExtra("order", order).putExtra("needAuthCode", true)
        ).setup()
        // 30 seconds because the retry path alone waits 7 seconds on the looper clock.
        await(30) { controller.get().takeIf { it.isFinishing } }
        return shadowOf(controller.get()).resultIntent.getSerializableExtra("error") as PaymentException?
    }

    @Test
    fun autoDebitRedirectRules() {
        signedInPayment()
        // A redirect to another path, or one without authCode, fails with PAYMENT_FAILED whatever
        // the order.
        assertEquals(ErrorCode.PAYMENT_FAILED, autoDebit("order-x", redirect(path = "tappayment://elsewhere/result"))!!.code)
        assertEquals(ErrorCode.PAYMENT_FAILED, autoDebit("order-x", redirect(query = ""))!!.code)
    }

    /**
     * SystemClock under Robolectric follows the looper clock that await advances, so this counts
     * the delays the code waited for, not real time.
     */
    private fun timed(block: () -> Unit): Long {
        val start = SystemClock.uptimeMillis()
        block()
        return SystemClock.uptimeMillis() - start
    }

    @Test
    fun confirmAutoDebitRetriesNetworkErrorsAndUnapprovedOrdersOnly() {
        signedInPayment()
        // Creates a wallet_auto_debit order for this user directly through PaymentNet. It exists
        // on the server but is never approved.
        val order = runBlocking {
            PaymentNet.call<ORDERS.ORDER>(
                PaymentNet.CONFIG.ORDERSV2.CREATE,
                mapOf("goods_open_id" to "gems_100", "method" to "wallet_auto_debit", "method_hash" to "wallet-auto-debit")
            )
        }.id
        // Not approved (unpaid) and network errors: three retries, 1 + 2 + 4 s apart, then the error.
        assertTrue(timed { assertEquals(ErrorCode.ORDER_NOT_APPROVED, autoDebit(order, redirect())!!.code) } >= 7000)
        // Any other code ends at once.
        assertTrue(timed { assertEquals(ErrorCode.PAYMENT_FAILED, autoDebit("no-such-order", redirect())!!.code) } < 1000)
        // Nothing listens on this port, so every call becomes a network error. @After restores the
        // property.
        System.setProperty("taptap.payment.server", "http://127.0.0.1:1/")
        assertTrue(timed { assertEquals(ErrorCode.NETWORK_ERROR, autoDebit(order, redirect())!!.code) } >= 7000)
    }
}
