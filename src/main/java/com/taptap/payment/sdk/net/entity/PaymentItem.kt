/*
 * The rows of the purchase page's list, one class a row kind (see PaymentMethodAdapter).
 */
package com.taptap.payment.sdk.net.entity

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.REGION

/**
 * This interface has no members: rows are told apart only by their class.
 */
interface PaymentItem

/**
 * Parcelable, as CreateNewCardPage reads it from its arguments.
 */
class ProductEntity(val name: String, var formatPrice: String, var originPrice: String) : PaymentItem, Parcelable {
    /**
     * The write order of name, formatPrice and originPrice must match the read order in
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(formatPrice)
        parcel.writeString(originPrice)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductEntity> {
            // The three strings are read back in their write order; each one is non-null when
            // written, so the !! assertions hold.
            override fun createFromParcel(parcel: Parcel) =
                ProductEntity(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<ProductEntity>(size)
        }
    }
}

/**
 * enableRegionEditor decides whether PurchasePage opens the region chooser when this row is
 * clicked.
 */
class RegionEntity(var region: REGION?, val enableRegionEditor: Boolean) : PaymentItem

/**
 * selected is flipped by PurchasePage.onPaymentChannelClick, and channel is the METHOD that pay
 * uses.
 */
class PaymentChannelEntity(
    val name: String,
    val icon: String?,
    val method: String,
    val isAvailable: Boolean,
    var selected: Boolean,
    val channel: METHOD
) : PaymentItem

/**
 * This row has no state: clicking it makes PurchasePage set expanded and rebuild the list.
 */
class PaymentViewAllChannelEntity : PaymentItem

class OfferEntity(val offer: String) : PaymentItem
