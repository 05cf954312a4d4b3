/*
 * Wraps a PurchaseInfo and copies its product id, order id, token and time into fields that
 * callers read directly. Both constructors derive those fields in the same way. Only the
 * PurchaseInfo is written to a Parcel, so reading one back rebuilds every field from it. Equality
 * and the hash use only the order id.
 */
package com.obsanix.carbmanager.utils.billing

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.Locale

class TransactionDetails : Parcelable {

    var productId: String? = null
    var purchaseInfo: PurchaseInfo? = null
    var purchaseTime: Date? = null
    private var orderId: String? = null
    var purchaseToken: String? = null

    /**
     * Rebuilds from the single parcelable that writeToParcel wrote; a null PurchaseInfo leaves
     * every field null.
     */
    constructor(`in`: Parcel) {
        purchaseInfo = `in`.readParcelable(PurchaseInfo::class.java.classLoader)
        productId = purchaseInfo?.purchaseData?.productId
        orderId = purchaseInfo?.purchaseData?.orderId
        purchaseToken = purchaseInfo?.purchaseData?.purchaseToken
        purchaseTime = purchaseInfo?.purchaseData?.purchaseTime
    }

    constructor(info: PurchaseInfo?) {
        purchaseInfo = info
        productId = purchaseInfo?.purchaseData?.productId
        orderId = purchaseInfo?.purchaseData?.orderId
        purchaseToken = purchaseInfo?.purchaseData?.purchaseToken
        purchaseTime = purchaseInfo?.purchaseData?.purchaseTime
    }

    /**
     * Throws if purchaseInfo is null, because the signature is read with a non-null assertion.
     */
    override fun toString(): String {
        return java.lang.String.format(
            Locale.US, "%s purchased at %s(%s). Token: %s, Signature: %s",
            productId,
            purchaseTime,
            orderId,
            purchaseToken,
            purchaseInfo!!.signature
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as TransactionDetails
        // Two details whose order ids are both null compare equal, and hashCode maps that case to
        // 0 to stay consistent.
        return orderId == that.orderId
    }

    override fun hashCode(): Int {
        return orderId?.hashCode() ?: 0
    }

    /**
     * Writes only the PurchaseInfo; the other fields are derived again when the object is read
     * back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(purchaseInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionDetails> =
            object : Parcelable.Creator<TransactionDetails> {
                override fun createFromParcel(source: Parcel): TransactionDetails {
                    return TransactionDetails(source)
                }

                override fun newArray(size: Int): Array<TransactionDetails?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
