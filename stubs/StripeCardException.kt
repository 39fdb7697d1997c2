/*
 * Stand-in for the Stripe Android SDK's card error (billing service client); code is the decline
 * reason, such as "card_declined".
 */
@file:Suppress("PackageDirectoryMismatch")

package com.stripe.android.exception

import com.stripe.android.core.exception.APIException

class CardException(message: String?, val code: String?) : APIException(message)
