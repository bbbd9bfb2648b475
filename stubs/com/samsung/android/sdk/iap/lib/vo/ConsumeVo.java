/* Stand-in for Samsung IAP SDK's consume result (com.samsung.android.sdk.iap.lib.vo.ConsumeVo): 0 = consumed. */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Takes two values, where the SDK's ConsumeVo parses store JSON.
 */
public class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;

    public ConsumeVo(String purchaseId, int statusCode) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
