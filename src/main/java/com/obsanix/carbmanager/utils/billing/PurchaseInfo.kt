/*
 * Wraps one store purchase so it can travel between Android components in a Parcel. Only the raw
 * JSON text and the signature are written, and the parsed purchase data is rebuilt from the text
 * whenever an instance is created.
 */
package com.obsanix.carbmanager.utils.billing

import android.os.Parcel
import android.os.Parcelable

/**
 * One purchase as the store delivered it: its JSON text (responseData) and the store's signature
 * of that text. purchaseData is parsed from responseData and is null when the text is not valid
 * purchase JSON.
 */
class PurchaseInfo(val responseData: String, val signature: String) : Parcelable {

    val purchaseData: PurchaseData? = PurchaseData.fromJson(responseData)

    /**
     * Only the two strings are in the parcel; purchaseData is parsed again on reading.
     */
    constructor(`in`: Parcel) : this(`in`.readString() ?: "", `in`.readString() ?: "")

    /**
     * Writes the two strings in the same order that the Parcel constructor reads them back;
     * swapping either side would put the signature into responseData.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(responseData)
        dest.writeString(signature)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "PurchaseInfo(responseData=$responseData, signature=$signature)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseInfo> =
            object : Parcelable.Creator<PurchaseInfo> {
                override fun createFromParcel(source: Parcel): PurchaseInfo {
                    return PurchaseInfo(source)
                }

                override fun newArray(size: Int): Array<PurchaseInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
