/*
 * Holds a signed-in user's token and profile strings. They are decoded from JSON by
 * kotlinx.serialization and passed between Android components as a Parcelable. writeToParcel
 * writes the twelve strings in constructor order, and Creator reads them back in that same order,
 * so both must change together whenever a field is added, removed or reordered.
 */
package com.taptap.payment.sdk.service

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps JSON keys onto the property names, so the JSON key "token_type" fills type.
 * Every property is a non-null String with no default, so decoding fails when any key is missing.
 */
@Serializable
data class TapSDKUser(
    @SerialName("access_token") val accessToken: String,
    @SerialName("mac_key") val key: String,
    @SerialName("mac_algorithm") val algorithm: String,
    @SerialName("unionid") val unionId: String,
    @SerialName("email_verified") val emailVerified: String,
    @SerialName("openid") val openId: String,
    val kid: String,
    val scope: String,
    val name: String,
    val avatar: String,
    val email: String,
    @SerialName("token_type") val type: String
) : Parcelable {

    /**
     * The order of these writes is the parcel format. A new field must go at the same position
     * here and in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(key)
        parcel.writeString(algorithm)
        parcel.writeString(unionId)
        parcel.writeString(emailVerified)
        parcel.writeString(openId)
        parcel.writeString(kid)
        parcel.writeString(scope)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeString(email)
        parcel.writeString(type)
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TapSDKUser> {
        // Fields are read back in the same order writeToParcel wrote them.
        override fun createFromParcel(parcel: Parcel): TapSDKUser {
            // The !! turns any null read into a NullPointerException instead of building a user
            // with an empty slot.
            return TapSDKUser(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * arrayOfNulls returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<TapSDKUser?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where the Android framework
         * looks for it when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TapSDKUser> = Creator()
    }
}
