/*
 * The rules the library rests on: the server beans' decoding, BigNumberSerializer's encodings,
 * TapSDKUser through a Parcel, TapTime's 10-second rule, the request builders' checks and the
 * server error's mapping to an ErrorCode.
 */
package com.taptap.payment

import android.os.Parcel
import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.PaymentNet.toErrorCode
import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.serialization.BigNumberSerializer
import com.taptap.payment.sdk.service.TapSDKUser
import com.taptap.sdk.kit.internal.net.TapTime
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies Parcel and the other Android classes that these checks use.
 */
@RunWith(RobolectricTestRunner::class)
class BeansTest {
    /**
     * Uses the same Json as the client, so METHOD's polymorphic setup applies here too.
     */
    private val json = PaymentNet.json

    @Test
    fun productDetailDecodesAndJoinsItsIds() {
        val product = json.decodeFromString(
            PRODUCT_DETAIL.serializer(),
            """{"type":"consumable","id":"gems","name":"Gems","price":{"amount":99,"currency":"USD","formatted_price":"$0.99"},"region_id":"US"}"""
        ).to<com.taptap.payment.api.bean.ProductDetails>()
        assertEquals("$0.99", product.oneTimePurchaseOfferDetails.formattedPrice)
        assertEquals("US", product.regionId)
        // A product without name, price and region_id must not decode.
        assertThrows(Exception::class.java) {
            json.decodeFromString(PRODUCT_DETAIL.serializer(), """{"type":"consumable","id":"gems"}""")
        }
        val request = PRODUCT_DETAIL.QUERY.REQUEST().also {
            it.ids = listOf("a", "b")
            it.clientId = "c"
        }
        // The id list is written as a single comma-joined product_ids string.
        assertEquals("""{"product_ids":"a,b","client_id":"c"}""", json.encodeToString(PRODUCT_DETAIL.QUERY.REQUEST.serializer(), request))
        // An empty product_ids string decodes to one empty id, not to an empty list.
        assertEquals(listOf(""), json.decodeFromString(PRODUCT_DETAIL.QUERY.REQUEST.serializer(), """{"product_ids":"","client_id":"c"}""").ids)
    }

    @Test
    fun checkoutMethodKeyPicksTheMethodClass() {
        fun method(key: String, extra: String = "") =
            """{"provider":"p","method":"$key","text":"t","type":"CHECKOUT_PAYMENT"$extra}"""
        val checkout = json.decodeFromString(
            CHECKOUTV2.RESPONSE.serializer(),
            """{"goods_name":"Gems","price":{},"region":{"id":"US"},"methods":[${method("stripe")},""" +
                """${method("stripe_card", ""","params":{"payment_method_id":"pm_1"}""")},${method("paypal")}]}"""
        )
        // In order: "stripe" decodes to STRIPE.NEW, "stripe_card" to STRIPE.CARD with
        // payment_method_id as params.id, and any other key to DEFAULT, which keeps its method.
        val (new, card, other) = checkout.methods
        assertTrue(new is METHOD.STRIPE.NEW)
        assertEquals("pm_1", (card as METHOD.STRIPE.CARD).params.id)
        assertTrue(other is METHOD.DEFAULT)
        assertEquals("paypal", other.method)
        // An absent last-used method decodes as null.
        assertNull(checkout.lastUsedMethod)
    }

    @Test
    fun bigNumberEncodings() {
        fun encode(serializer: BigNumberSerializer.Base, value: String) = json.encodeToString(serializer, BigDecimal(value))
        // LONG drops the fraction: 12.75 becomes 12.
        assertEquals("12", encode(BigNumberSerializer.LONG, "12.75"))
        // BYTE keeps the low eight bits: 300 minus 256 gives 44.
        assertEquals("44", encode(BigNumberSerializer.BYTE, "300"))
        // STRING writes plain digits in quotes, so 1E+3 comes out as "1000".
        assertEquals("\"1000\"", encode(BigNumberSerializer.STRING, "1E+3"))
        // BigDecimal equality compares scale, so FLOAT has to decode 0.1 with scale 1, exactly as
        // written rather than through a binary double.
        assertEquals(BigDecimal("0.1"), json.decodeFromString(BigNumberSerializer.FLOAT, "0.1"))
        assertEquals(BigDecimal("1000"), json.decodeFromString(BigNumberSerializer.STRING, "\"1000\""))
    }

    @Test
    fun userGoesThroughAParcel() {
        val user = TapSDKUser("t", "k", "a", "u", "false", "o", "kid", "s", "n", "av", "e", "mac")
        val parcel = Parcel.obtain()
        user.writeToParcel(parcel, 0)
        // The position is rewound so that reading starts at the first written field.
        parcel.setDataPosition(0)
        assertEquals(user, TapSDKUser.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun timeFollowsTheServerOnlyPastTenSeconds() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        // A server 15 seconds ahead sets an offset of about 15000 ms; the 13 to 16 second window
        // allows for whole-second rounding and run time.
        TapTime.fixInvalidTime(now + 15)
        assertTrue(TapTime.getCurrentTimeInMillis() - System.currentTimeMillis() in 13_000..16_000)
        // 8 seconds ahead is within ten seconds of the corrected clock, so the 15 second offset
        // stays.
        TapTime.fixInvalidTime(now + 8)
        assertTrue(TapTime.getCurrentTimeInMillis() - System.currentTimeMillis() in 13_000..16_000)
        // The device's own time is 15 seconds off the corrected clock, so the offset resets; this
        // shows the comparison is made against the corrected clock, not the device clock.
        TapTime.fixInvalidTime(now)
        assertTrue(TapTime.getCurrentTimeInMillis() - System.currentTimeMillis() < 2_000)
    }

    @Test
    fun buildersRequireTheirKeyValue() {
        // A finish request needs a purchase token; an id alone does not build.
        assertThrows(IllegalArgumentException::class.java) { FinishPurchaseParams.newBuilder().setId("1").build() }
        assertThrows(IllegalArgumentException::class.java) { QueryProductDetailsParams.newBuilder().build() }
        // An empty token still builds, so the check is that a token was set, not that it is
        // non-empty.
        assertEquals("", FinishPurchaseParams.newBuilder().setPurchaseToken("").build().purchaseToken)
    }

    @Test
    fun serverErrorsMapToErrorCodes() {
        // Builds an ERROR with the given name and number and maps it to an ErrorCode.
        fun code(error: String?, number: Int = 0) = ERROR().also {
            it.error = error
            it.code = number
        }.toErrorCode()
        assertEquals(ErrorCode.TIME_NOT_SYNC, code("invalid_time"))
        assertEquals(ErrorCode.NOT_LOGIN, code("access_denied"))
        assertEquals(ErrorCode.ORDER_NOT_APPROVED, code("business_code_error", ErrorCode.ORDER_NOT_APPROVED.code))
        // 999 is no known ErrorCode number, so the mapping falls back to NETWORK_ERROR.
        assertEquals(ErrorCode.NETWORK_ERROR, code("business_code_error", 999))
        // A null error name falls to the else branch.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(null))
    }
}
