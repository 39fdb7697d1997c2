/*
 * A failure of the library with its ErrorCode; travels in the activities' "error" extra.
 */
package com.taptap.payment.sdk.exception

class PaymentException(val code: ErrorCode, message: String?) : Exception(message)
