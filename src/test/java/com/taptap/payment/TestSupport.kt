/*
 * What the tests share: the payment server stand-in (started once), a signed-in TapPayment built
 * as an app builds it, and waiting on the main looper for an answer.
 */
package com.taptap.payment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.taptap.payment.api.BillingFlowParams
import com.taptap.payment.api.bean.ProductDetails
import com.taptap.payment.api.bean.Purchase
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.activity.PurchaseActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import com.taptap.payment.api.TapPayment
import com.taptap.payment.stubs.PaymentServer
import com.taptap.sdk.TapLoginHelper
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestSupport {
    /**
     * lazy starts the server on first use and keeps that one instance for the rest of the run, for
     * every test class.
     */
    val server: PaymentServer by lazy { PaymentServer().start() }

    /**
     * Signs a new user in (each test its own orders and region) and builds TapPayment.
     */
    fun signedInPayment(): TapPayment {
        // Reading server forces it to start before TapPayment is built.
        server
        // A random id makes a new user for each call, so orders and region do not carry over
        // between tests.
        TapLoginHelper.login(UUID.randomUUID().toString(), "Tester")
        return TapPayment.newBuilder(RuntimeEnvironment.getApplication())
            .setClientId("client-1")
            .setClientToken("client-token")
            .build()
    }

    /**
     * Each round idles the main looper for 100 ms of looper time so posted callbacks run, then
     * returns the value once it is non-null. After the given seconds of wall time it throws
     * IllegalStateException. The short sleep gives background threads time between rounds.
     */
    fun <T : Any> await(seconds: Int = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer in $seconds s" }
            Thread.sleep(10)
        }
    }

    /**
     * What one launch of the purchase screen gives: the screen, and the listener's answer once
     * it has come.
     */
    class Launch(val screen: ActivityController<PurchaseActivity>) {
        /**
         * Filled by the listener passed to launchBillingFlow, and null until the screen has ended.
         */
        var updated: Pair<TapPaymentResult, Purchase?>? = null
        val activity: PurchaseActivity get() = screen.get()

        /**
         * Waits for a shown view, not just one with the id, so a view on a hidden page is skipped.
         */
        fun <T : View> view(id: Int): T = await { activity.findViewById<T>(id)?.takeIf { it.isShown } }

        /** Starts the activity the screen asked for, as Android would, and hands back its result. */
        fun <A : Activity> channel(
            type: Class<A>,
            prepare: (Intent) -> Unit = {},
            play: (ActivityController<A>) -> Unit = {}
        ): Intent {
            // Waits for the screen's startActivityForResult. A request for another activity fails
            // with the component it named.
            val request = await { shadowOf(activity).nextStartedActivityForResult }
            check(request.intent.component!!.className == type.name) { "started ${request.intent.component}" }
            // prepare sees the request before the activity exists, for example to change server
            // state.
            prepare(request.intent)
            // The activity gets a copy, so the request.intent returned below keeps the extras as
            // they were sent.
            val controller = Robolectric.buildActivity(type, Intent(request.intent)).setup()
            play(controller)
            await { controller.get().takeIf { it.isFinishing } }
            // The finished activity's result code and intent are delivered to the screen for the
            // original request, as Android would deliver them.
            shadowOf(activity).receiveResult(request.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
            return request.intent
        }

        fun close(id: Int) {
            // The click ends the screen and fires the listener. The lifecycle calls then take the
            // activity down, which Robolectric does not do on finish.
            view<View>(id).performClick()
            screen.pause().stop().destroy()
        }
    }

    /**
     * Launches the purchase screen for a product through TapPayment, from an activity of the app.
     */
    fun launch(productId: String, name: String = "100 Gems"): Launch {
        // The host activity stands for the app's own screen.
        val payment = signedInPayment()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val product = ProductDetails("consumable", productId, name, null, null, "US")
        var launch: Launch? = null
        val params = BillingFlowParams.newBuilder().setObfuscatedAccountId("account-7")
            .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())
            .build()
        // The listener can safely use launch!! because it runs only when the screen ends, after
        // launch is set below. The OK check right after stops an early failure before that point.
        val result = payment.launchBillingFlow(host, params) { r, p -> launch!!.updated = r to p }
        check(result.responseCode == TapPaymentResult.OK) { result.message }
        // launchBillingFlow only asks the host to start PurchaseActivity. The screen is built here
        // from that recorded intent.
        launch = Launch(Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup())
        return launch
    }

    /**
     * Walks the tree depth-first in child order and keeps non-empty texts of shown TextViews.
     * Views of any other kind add nothing.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first TextView whose text equals the given one exactly, waiting until it exists.
     */
    fun clickText(root: View, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var row = await { find(root) }
        // The label is climbed up to the nearest view that has a click listener or sits directly
        // in an AdapterView, since the listener is often on the row rather than on the text.
        while (!row.hasOnClickListeners() && row.parent !is AdapterView<*>) row = row.parent as View
        val parent = row.parent
        // Children of an AdapterView are clicked as items, which is how that parent dispatches
        // their clicks.
        if (parent is AdapterView<*>) {
            parent.performItemClick(row, parent.getPositionForView(row), 0)
        } else {
            row.performClick()
        }
    }
}
