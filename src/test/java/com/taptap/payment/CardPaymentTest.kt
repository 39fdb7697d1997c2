/*
 * Paying with a new card (CreateNewCardPage) and with a saved card (ConfirmPaymentDialog), both
 * through StripeActivity; and StripeActivity's own ends.
 */
package com.taptap.payment

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.clickText
import com.taptap.payment.TestSupport.launch
import com.taptap.payment.TestSupport.server
import com.taptap.payment.TestSupport.signedInPayment
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.payments.StripeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    /**
     * PaymentLauncher.answer is static, so it outlives a test. It is cleared here because a
     * Completed answer left over from the saved-card test would change what the new-card test
     * sees, and that test relies on the answer being unset.
     */
    @After
    fun unpaid() {
        PaymentLauncher.answer = null
    }

    @Test
    fun newCardIsDeclinedAndTheListenerGetsPaymentFailed() {
        // launch signs in a new user, so no orders or saved state from other tests carry over into
        // this purchase screen.
        val launch = launch("gems_100")
        val list = launch.view<RecyclerView>(R.id.list)
        // The New card row is only reachable after the full list of payment methods has been
        // expanded.
        clickText(list, "View all payment methods")
        clickText(list, "New card")
        // This first pay click opens the card page. After it, pay is fetched again through view(),
        // which waits for a shown view with that id, so it refers to the button the card page
        // shows.
        launch.view<View>(R.id.pay).performClick()
        val card = launch.view<CardMultilineWidget>(R.id.create_new_card_view)
        val pay = launch.view<TextView>(R.id.pay)
        // product_detail shows the same name and two amounts that head the purchase list in
        // PurchaseScreenTest.
        assertEquals(listOf("100 Gems", "$0.99", "$1.98"), TestSupport.texts(launch.view<View>(R.id.product_detail)))
        card.numberField.setText("4242")
        card.expiryField.setText("12/30")
        card.cvcField.setText("123")
        // With only four digits in the number field the card is incomplete, so pay stays disabled.
        assertFalse(pay.isEnabled)
        pay.performClick()
        // The looper is idled so any effect of clicking the disabled button would have run. The
        // card widget being still shown proves the click did not leave the page.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(card.isShown)
        card.numberField.setText("4242 4242 4242 4242")
        // A full 16-digit number makes the card complete and enables pay.
        assertTrue(pay.isEnabled)
        pay.performClick()
        // channel waits for the screen's startActivityForResult, runs StripeActivity until it
        // finishes and hands its result back to the purchase screen.
        val intent = launch.channel(StripeActivity::class.java)
        val params = intent.getParcelableExtra<ConfirmPaymentIntentParams>(StripeActivity.ARG_PARAMS_KEY)!!
        // The params carry the number without the spaces that were typed into the field.
        assertEquals("4242424242424242", params.card!!.number)
        // StripeActivity needs this token extra: without it the activity ends with "publishableKey
        // is null", as stripeActivityWithoutKeyOrOrderCancels shows.
        assertEquals("pk_test_standin", intent.getStringExtra(StripeActivity.ARG_TOKEN_KEY))
        // With PaymentLauncher.answer unset the payment does not complete, and the result page
        // shows the decline text.
        await { launch.activity.findViewById<TextView>(R.id.result_text)?.takeIf { it.text == "Your card was declined." } }
        launch.close(R.id.close)
        // Closing the result page gives the listener from launchBillingFlow PAYMENT_FAILED and no
        // Purchase.
        assertEquals(ErrorCode.PAYMENT_FAILED.code, launch.updated!!.first.responseCode)
        assertNull(launch.updated!!.second)
    }

    @Test
    fun savedCardAsksFirstAndAPaidOrderReachesTheListener() {
        val launch = launch("gems_100")
        val list = launch.view<RecyclerView>(R.id.list)
        // The saved card appears only once the page's data has loaded. Pay then goes straight to a
        // confirmation dialog instead of a card page.
        await { list.takeIf { TestSupport.texts(it).contains("Visa •••• 4242") } }
        launch.view<View>(R.id.pay).performClick()
        // Cancel must start no activity and leave the same list on screen, so the user can still
        // choose another method.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        assertNull(shadowOf(launch.activity).nextStartedActivityForResult)
        assertEquals(list, launch.view<RecyclerView>(R.id.list))

        launch.view<View>(R.id.pay).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // The answer is set before channel runs StripeActivity, which is where the launcher reads
        // it.
        PaymentLauncher.answer = PaymentResult.Completed
        // prepare runs before StripeActivity is created and marks the server's order for this id
        // as paid, so the order check that follows the Completed answer finds it paid.
        val intent = launch.channel(StripeActivity::class.java, prepare = {
            server.orders[it.getStringExtra(StripeActivity.ARG_ORDER_ID_KEY)]!!.status = "paid"
        })
        // A saved card is paid by its payment method id rather than by card details.
        assertEquals("pm_card_4242", intent.getParcelableExtra<ConfirmPaymentIntentParams>(StripeActivity.ARG_PARAMS_KEY)!!.paymentMethodId)
        await { launch.activity.findViewById<TextView>(R.id.result_text)?.takeIf { it.text == "Payment completed." } }
        launch.close(R.id.close)
        // The listener gets OK together with a Purchase for the product that was launched.
        assertEquals(TapPaymentResult.OK, launch.updated!!.first.responseCode)
        assertEquals("gems_100", launch.updated!!.second!!.productId)
    }

    /**
     * Runs StripeActivity straight from an intent holding the given extras, without a purchase
     * screen. It waits until the activity finishes on its own and returns the PaymentException
     * stored under ARG_ERROR_KEY, or null when there is none. signedInPayment runs first so a user
     * is signed in and the server is up.
     */
    private fun stripeEnd(extras: Intent.() -> Unit): PaymentException? {
        signedInPayment()
        val intent = Intent().apply(extras)
        val controller = Robolectric.buildActivity(StripeActivity::class.java, intent).setup()
        await { controller.get().takeIf { it.isFinishing } }
        return shadowOf(controller.get()).resultIntent.getSerializableExtra(StripeActivity.ARG_ERROR_KEY) as PaymentException?
    }

    private fun stripeAnswer(answer: PaymentResult): PaymentException? {
        // The answer is set first, and every extra StripeActivity needs is supplied,
        // ARG_LAUNCH_KEY included. The answer is therefore the only thing that varies between
        // calls.
        PaymentLauncher.answer = answer
        return stripeEnd {
            putExtra(StripeActivity.ARG_TOKEN_KEY, "pk")
            putExtra(StripeActivity.ARG_ORDER_ID_KEY, "order")
            putExtra(StripeActivity.ARG_PARAMS_KEY, ConfirmPaymentIntentParams("secret", "pm", null))
            putExtra(StripeActivity.ARG_LAUNCH_KEY, true)
        }
    }

    @Test
    fun stripeActivityMapsEachResultToItsError() {
        // Completed leaves no error, and each other answer maps to exactly one ErrorCode.
        assertNull(stripeAnswer(PaymentResult.Completed))
        assertEquals(ErrorCode.PAYMENT_CANCEL, stripeAnswer(PaymentResult.Canceled)!!.code)
        // The CardException's code, not its message "expired", decides the text the user sees.
        assertEquals(
            "Your card has expired.",
            stripeAnswer(PaymentResult.Failed(CardException("expired", "expired_card")))!!.message
        )
        assertEquals(ErrorCode.NETWORK_ERROR, stripeAnswer(PaymentResult.Failed(APIConnectionException("down")))!!.code)
        assertEquals(ErrorCode.PAYMENT_TOO_MANY_REQUEST, stripeAnswer(PaymentResult.Failed(RateLimitException("slow")))!!.code)
        assertEquals(ErrorCode.PAYMENT_FAILED, stripeAnswer(PaymentResult.Failed(APIException("api")))!!.code)
        // A throwable outside the Stripe exception types used here falls through to
        // INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, stripeAnswer(PaymentResult.Failed(IllegalStateException()))!!.code)
    }

    @Test
    fun stripeActivityWithoutKeyOrOrderCancels() {
        // Each required extra is checked on its own. With either one missing, the activity
        // finishes and its error message names the missing value.
        assertEquals("publishableKey is null", stripeEnd { putExtra(StripeActivity.ARG_ORDER_ID_KEY, "order") }!!.message)
        assertEquals("orderId is null", stripeEnd { putExtra(StripeActivity.ARG_TOKEN_KEY, "pk") }!!.message)
    }
}
