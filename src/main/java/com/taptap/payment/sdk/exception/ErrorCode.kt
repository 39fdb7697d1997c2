/*
 * The library's failure codes; code is the number the payment server sends with a
 * business_code_error and the response code a TapPaymentResult carries.
 */
package com.taptap.payment.sdk.exception

enum class ErrorCode(val code: Int) {
    PAYMENT_FAILED(1),
    PAYMENT_CANCEL(2),
    NETWORK_ERROR(3),
    ORDER_NOT_APPROVED(4),
    TIME_NOT_SYNC(5),
    NOT_LOGIN(6),
    INTERNAL_SERVER_ERROR(7),
    PAYMENT_TOO_MANY_REQUEST(8);

    companion object {
        fun fromInt(code: Int): ErrorCode? = entries.firstOrNull { it.code == code }
    }
}
