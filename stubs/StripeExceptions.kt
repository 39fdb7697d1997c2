/*
 * Stand-in for the Stripe Android SDK's exceptions (billing service client): only the types the
 * library catches.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.stripe.android.core.exception

open class APIException(message: String?) : Exception(message)

class APIConnectionException(message: String?) : APIException(message)

class RateLimitException(message: String?) : APIException(message)
