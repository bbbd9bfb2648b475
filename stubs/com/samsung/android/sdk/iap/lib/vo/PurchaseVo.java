/* Stand-in for Samsung IAP SDK's purchase value (com.samsung.android.sdk.iap.lib.vo.PurchaseVo). */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Lacks the SDK's order id and purchase date getters.
 */
public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }
}
