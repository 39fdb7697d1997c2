/*
 * Reports a caught throwable to the log, so failures that are turned into results stay visible.
 */
@file:JvmName("Report")

package com.taptap.payment.sdk.utils

import com.taptap.sdk.kit.internal.TapLogger

fun report(throwable: Throwable) {
    TapLogger.logd("TapPayment", throwable.stackTraceToString())
}

@JvmName("reportThrowable")
fun Throwable.report() = report(this)
