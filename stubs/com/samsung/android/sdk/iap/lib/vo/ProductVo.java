/* Stand-in for Samsung IAP SDK's product value (com.samsung.android.sdk.iap.lib.vo.ProductVo). */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
