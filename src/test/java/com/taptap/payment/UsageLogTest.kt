/*
 * Usage logs: the purchase page's views and the network calls reach the log stand-in as business
 * and technology records, on the global host for regionType 1.
 */
package com.taptap.payment

import com.taptap.payment.TestSupport.await
import com.taptap.payment.TestSupport.launch
import com.taptap.payment.TestSupport.server
import com.taptap.payment.sdk.R
import com.taptap.sdk.openlog.internal.TapOpenlogInner
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageLogTest {

    /**
     * server.logs is read under its lock, since uploads may add to it meanwhile. Only posts to
     * this path on the global log host count, and their records are flattened and filtered by
     * action.
     */
    private fun records(path: String, action: String) = synchronized(server.logs) {
        server.logs.filter { it.path == path && it.host == "log-global.example" }
            .flatMap { it.records }.map { it.jsonObject }
            .filter { it["action"]?.jsonPrimitive?.content == action }
    }

    @Test
    fun pageViewsAndNetworkCallsAreSent() {
        val launch = launch("gems_100")
        // The region is checked here because records() looks only at the global host.
        assertEquals(1, TapOpenlogInner.regionType)
        // Waiting for the list makes sure the page has been viewed before the log is polled.
        launch.view<androidx.recyclerview.widget.RecyclerView>(R.id.list)
        // Business events go to the tapsdk path, while network timings go to tapsdk-apm.
        val view = await { records("putrecords/tds/tapsdk", "purchase_page_view_payment_method").firstOrNull() }
        assertEquals("com.taptap.payment.sdk", view["app_package_name"]!!.jsonPrimitive.content)
        assertTrue(view["open_id"]!!.jsonPrimitive.content.isNotEmpty())
        // The checkout request the page made shows up as a network_performance record with its API
        // path.
        val call = await {
            records("putrecords/tds/tapsdk-apm", "network_performance")
                .firstOrNull { it["path"]?.jsonPrimitive?.content == "payment/v2/checkout" }
        }
        // success, duration and timestamp are sent as strings, so they are parsed before being
        // compared.
        assertEquals("true", call["success"]!!.jsonPrimitive.content)
        assertTrue(call["duration"]!!.jsonPrimitive.content.toLong() >= 0)
        assertTrue(call["timestamp"]!!.jsonPrimitive.content.toLong() > 0)
    }
}
