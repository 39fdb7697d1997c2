/*
 * Stand-in for the Stripe Android SDK (a billing service's client, not to be had here): only the
 * members the library calls. The launcher answers unpaid, a declined card, unless test code sets
 * PaymentLauncher.answer.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.stripe.android.model

import android.os.Parcel
import android.os.Parcelable

class CardParams(val number: String, val expMonth: Int, val expYear: Int, val cvc: String)

class ConfirmPaymentIntentParams(
    val clientSecret: String,
    val paymentMethodId: String?,
    val card: CardParams?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientSecret)
        parcel.writeString(paymentMethodId)
        parcel.writeString(card?.let { "${it.number}/${it.expMonth}/${it.expYear}/${it.cvc}" })
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfirmPaymentIntentParams> {
            override fun createFromParcel(parcel: Parcel) = ConfirmPaymentIntentParams(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()?.split("/")?.let { CardParams(it[0], it[1].toInt(), it[2].toInt(), it[3]) }
            )

            override fun newArray(size: Int) = arrayOfNulls<ConfirmPaymentIntentParams>(size)
        }
    }
}
