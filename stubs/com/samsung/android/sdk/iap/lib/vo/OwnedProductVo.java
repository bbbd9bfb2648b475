/* Stand-in for Samsung IAP SDK's owned-item value (com.samsung.android.sdk.iap.lib.vo.OwnedProductVo). */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {
    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }
}
