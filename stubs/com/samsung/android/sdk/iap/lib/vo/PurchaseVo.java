// Stand-in for Samsung IAP SDK's PurchaseVo (not served here): the item and purchase id of a payment.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;
    private final String purchaseId;

    public PurchaseVo(String itemId, String purchaseId) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String dump() {
        return "ItemId: " + itemId + ", PurchaseId: " + purchaseId;
    }
}
