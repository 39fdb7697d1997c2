/*
 * The payment's technology events, put on TapLogTechnologyQueue: the duration marks of a payment
 * channel (measured from openUrlTime) and each network call's outcome (measured from
 * startNetWorkPerformance).
 */
package com.taptap.payment.track

import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.openlog.internal.log.technology.TapLogTechnologyQueue
import java.util.concurrent.ConcurrentHashMap

object TapPaymentTechnologyTrack {
    /**
     * Start times are keyed by request path; the map is concurrent because calls can record and
     * finish from different coroutines.
     */
    private val started = ConcurrentHashMap<String, Long>()

    object PaymentDuration {
        // Set only by openUrlTime; marks made before any openUrlTime measure from 0.
        private var openedAt = 0L

        // Each mark carries its duration from openedAt ahead of any extra values.
        private fun mark(action: String, vararg values: Pair<String, Any?>) = TapLogTechnologyQueue.put(
            record(action, "duration" to TapTime.getCurrentTimeInMillis() - openedAt, *values)
        )

        fun openUrlTime() {
            openedAt = TapTime.getCurrentTimeInMillis()
            // The mark is made right after the reset, so payment_open_url's own duration is about
            // 0.
            mark("payment_open_url")
        }

        fun returnUrlTime() = mark("payment_return_url")

        fun confirmPurchaseRequestTime() = mark("payment_confirm_request")

        fun confirmPurchaseResponseTime() = mark("payment_confirm_response")

        fun endType(type: String, message: String) = mark("payment_end", "end_type" to type, "message" to message)
    }

    fun startNetWorkPerformance(path: String) {
        started[path] = TapTime.getCurrentTimeInMillis()
    }

    fun sendNetWorkPerformanceResult(success: Boolean, code: String, path: String, size: Long, status: Int) {
        // The start entry is removed when it is read. With no entry, from a second result for the
        // same path or no start at all, the duration is 0; for example, a start at 1000 and a
        // result at 1350 give 350.
        val duration = TapTime.getCurrentTimeInMillis() - (started.remove(path) ?: TapTime.getCurrentTimeInMillis())
        TapLogTechnologyQueue.put(
            record(
                "network_performance", "success" to success, "code" to code, "path" to path,
                "size" to size, "status" to status, "duration" to duration
            )
        )
    }
}
