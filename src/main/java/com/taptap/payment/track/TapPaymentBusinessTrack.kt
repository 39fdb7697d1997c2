/*
 * The purchase screen's business events, put on TapLogBusinessQueue.
 */
package com.taptap.payment.track

import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.openlog.internal.log.business.TapLogBusinessQueue

/**
 * Each event becomes a record (with the common keys added) that is queued for background sending.
 */
object TapPaymentBusinessTrack {

    object CreateNewPage {
        /**
         * This is the time of the last pageView; pageTime subtracts it, so a pageTime before any
         * pageView measures from 0.
         */
        private var shownAt = 0L

        fun pageView() {
            shownAt = TapTime.getCurrentTimeInMillis()
            TapLogBusinessQueue.put(record("create_new_card_page_view"))
        }

        fun viewDialog() = TapLogBusinessQueue.put(record("create_new_card_view_dialog"))

        /**
         * record turns the flag into the string "true" or "false".
         */
        fun clickBuy(valid: Boolean) = TapLogBusinessQueue.put(record("create_new_card_click_buy", "valid" to valid))

        /**
         * The duration is in milliseconds since the last pageView. For example, shown at 10000 and
         * timed at 12500 gives 2500.
         */
        fun pageTime() = TapLogBusinessQueue.put(
            record("create_new_card_page_time", "duration" to TapTime.getCurrentTimeInMillis() - shownAt)
        )
    }

    object PurchasePage {
        /**
         * The method string goes into the record unchanged under the key method.
         */
        fun viewPaymentMethod(method: String) =
            TapLogBusinessQueue.put(record("purchase_page_view_payment_method", "method" to method))
    }
}
