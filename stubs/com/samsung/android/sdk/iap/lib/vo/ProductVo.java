/* Stand-in for Samsung IAP SDK's product value (com.samsung.android.sdk.iap.lib.vo.ProductVo). */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Lacks the SDK's price-string and subscription getters.
 */
public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice", 0.0);
    }

    public String getCurrencyUnit() {
        return json.optString("mCurrencyUnit");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }
}
