/*
 * The library's example: an app's part, run under Robolectric (the Android host here) against the
 * payment server stand-in. It signs in, builds TapPayment, queries products, asks the payment
 * region, buys with a new card on the purchase screen (the stand-ins answer unpaid), then lists
 * unfinished purchases and finishes one, printing what each call returned. Where the library
 * starts an activity for a result, the example plays Android's part. Run it with:
 *   mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.api.BillingFlowParams
import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.api.TapPayment
import com.taptap.payment.api.bean.ProductDetails
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.PurchaseActivity
import com.taptap.payment.sdk.adapter.PaymentMethodAdapter
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.stubs.PaymentServer
import com.taptap.sdk.TapLoginHelper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * RobolectricTestRunner runs this JUnit test on a simulated Android runtime, so activities, views
 * and the main looper exist without a device.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** Lets the main thread run until value gives something. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // Up to 300 rounds of 100 ms of looper time each, about 30 seconds of simulated
        // main-thread time, before waitFor gives up with an IllegalStateException "no answer".
        repeat(300) {
            // The main looper only runs posted work when it is advanced, and the library's
            // main-thread work, including its listener calls, runs here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // repeat and let are both inline, so this return leaves waitFor itself as soon as
            // value gives a non-null result.
            value()?.let { return it }
            // A real sleep gives work on other threads time to progress between rounds.
            Thread.sleep(10)
        }
        error("no answer")
    }

    @Test
    fun run() {
        // The server's orders map is read again near the end to form the purchase token.
        val server = PaymentServer().start()
        println("payment server stand-in at ${server.address}")
        TapLoginHelper.login("player-1", "Player One")
        val payment = TapPayment.newBuilder(RuntimeEnvironment.getApplication())
            .setClientId("client-1").setClientToken("client-token").build()
        println("set up: TapPayment built for client-1")

        // Set by the listener on the main thread; waitFor polls until it is no longer null.
        var products: List<ProductDetails>? = null
        payment.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductIdList(listOf("gems_100", "season_pass", "golden_key")).build()
        ) { result, found, unavailable ->
            println("query products: $result")
            found.forEach { println("   ${it.id}: ${it.name} ${it.oneTimePurchaseOfferDetails.formattedPrice}") }
            println("   unavailable: $unavailable")
            products = found
        }
        // first() throws NoSuchElementException if the server found none of the three ids.
        val gems = waitFor { products }.first()

        println("payment region: ${payment.paymentRegionSync}")

        // A plain Activity plays the calling app; launchBillingFlow starts the purchase screen
        // from it.
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val params = BillingFlowParams.newBuilder().setObfuscatedAccountId("account-1")
            .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(gems).build())
            .build()
        // Turned true by the listener, which the purchase screen calls when it is destroyed while
        // finishing.
        var ended = false
        // launchBillingFlow answers at once, so this prints its immediate result; the listener
        // fires much later.
        println("launch billing flow: " + payment.launchBillingFlow(app, params) { result, purchase ->
            println("   purchase updated: $result, purchase $purchase")
            ended = true
        })
        // The shadow records the started intent without running it, so the example builds the
        // purchase screen from that intent.
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(app).nextStartedActivityForResult.intent).setup()
        // More than three bound rows means the checkout has arrived and channel rows exist beyond
        // the product, offer and region rows.
        val list = waitFor { screen.get().findViewById<RecyclerView>(R.id.list)?.takeIf { it.childCount > 3 } }
        val adapter = list.adapter as PaymentMethodAdapter
        // Pairs each row's class name with the visible texts of its bound view; zip stops at the
        // shorter list.
        println("   purchase page rows: " + adapter.dataList.map { it.javaClass.simpleName }
            .zip(List(adapter.itemCount) { list.findViewHolderForAdapterPosition(it)?.itemView?.let(::texts) }))
        // Clicking the view-all row expands the channel list, which is when the "New card" row
        // appears.
        adapter.dataList.indexOfFirst { it is PaymentViewAllChannelEntity }.let { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        // indexOfFirst gives -1 while "New card" is not in the list; waitFor keeps polling until a
        // view holder for it is found.
        waitFor { list.findViewHolderForAdapterPosition(adapter.dataList.indexOfFirst { (it as? PaymentChannelEntity)?.name == "New card" }) }
            .itemView.performClick()
        println("   channel picked: New card")
        // The first pay click, with New card selected, is expected to lead to the card page whose
        // widget is waited for next.
        screen.get().findViewById<View>(R.id.pay).performClick()
        val card = waitFor { screen.get().findViewById<CardMultilineWidget>(R.id.create_new_card_view) }
        card.numberField.setText("4242 4242 4242 4242")
        card.expiryField.setText("12/30")
        card.cvcField.setText("123")
        // The second pay click creates the order; the purchase screen then starts the channel
        // activity for a result.
        screen.get().findViewById<View>(R.id.pay).performClick()
        val request = waitFor { shadowOf(screen.get()).nextStartedActivityForResult }
        println("   the library starts ${request.intent.component!!.shortClassName}; the example starts it as Android would")
        // Builds the channel activity from the class the intent names and runs it with that same
        // intent.
        val channel = Robolectric.buildActivity(Class.forName(request.intent.component!!.className).asSubclass(Activity::class.java), request.intent).setup()
        waitFor { channel.get().takeIf { it.isFinishing } }
        // Hands the channel's result intent back with RESULT_OK, which reaches the purchase
        // screen's channelLauncher and so onChannelResult.
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(channel.get()).resultIntent)
        // Waits for the result page to leave its processing text and show the outcome.
        val shown = waitFor { screen.get().findViewById<TextView>(R.id.result_text)?.text?.takeIf { !it.startsWith("Processing") } }
        println("   result page: $shown")
        screen.get().findViewById<View>(R.id.close).performClick()
        // After close the screen is finishing, so destroying it makes onDestroy report to the
        // purchase listener.
        screen.pause().stop().destroy()
        waitFor { ended.takeIf { it } }

        var listed = false
        payment.queryUnfinishedPurchaseAsync { result, purchases ->
            println("unfinished purchases: $result, $purchases")
            listed = true
        }
        waitFor { listed.takeIf { it } }
        // The token is "ptoken-" followed by the last key in the server's orders map, in the map's
        // iteration order.
        val token = "ptoken-" + server.orders.keys.last()
        var finished = false
        payment.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setPurchaseToken(token).build()) { result, purchaseToken ->
            println("finish purchase $purchaseToken: $result")
            finished = true
        }
        waitFor { finished.takeIf { it } }
        server.stop()
    }

    /**
     * Collects non-empty texts of TextViews, depth first; only each TextView's own visibility is
     * checked, and other views give nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() && view.visibility == View.VISIBLE }
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
