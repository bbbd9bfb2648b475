/*
 * Adapts an SDK ProductVo to the shared MarketProduct shape, built either from a full product or
 * from just an item id.
 */
package com.galvivo.iapv4.market.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONException
import org.json.JSONObject

class GalaxyStoreProduct : MarketProduct {
    var galaxyProduct: ProductVo
        internal set

    /**
     * Builds a ProductVo from JSON that holds only mItemId; marketPid and the other market fields
     * are not set here.
     */
    constructor(product_id: String) {
        val itemJson = JSONObject().apply {
            put("mItemId", product_id)
        }.toString()

        galaxyProduct = ProductVo(itemJson)
    }

    constructor(productVo: ProductVo) {
        galaxyProduct = productVo
        marketPid = productVo.itemId
        marketPrice = productVo.itemPrice
        marketCurrency = productVo.currencyUnit
        marketTitle = productVo.itemName
        marketDescription = productVo.itemDesc
    }


    /**
     * Rebuilds JSON from the product's stored jsonString and throws JSONException when that string
     * is null.
     */
    override fun toJSONObject(): JSONObject {
        return galaxyProduct.jsonString?.let {
            JSONObject(it)
        } ?: throw JSONException("galaxyProduct was null")
    }

    override fun toString(): String {
        return StringBuilder().apply {
            append("GalaxyStoreProduct Info : \n")
            // Any exception from the JSON conversion is swallowed. getOrNull then gives null,
            // which StringBuilder appends as the text "null" after the header.
            runCatching {
                toJSONObject().toString(4)
            }.getOrNull().apply {
                append(this)
            }
        }.toString()
    }

}
