/*
 * Turns a JSON array of Lebi products into LebiStoreProduct objects and keeps the raw text.
 */
package com.galvivo.iapv4.market.lebi

import org.json.JSONArray
import org.json.JSONException

class LebiStoreItemList(jsonItemListInfo: String) {
    var originalJson: String // json
        internal set

    // marketProductList
    var lebiStoreProductList: ArrayList<LebiStoreProduct>
        internal set

    init {
        this.originalJson = jsonItemListInfo
        // The whole list fails with JSONException if the text is not a JSON array or if any
        // element is not a JSON object; an empty array "[]" gives an empty list.
        this.lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
    }

    @Throws(JSONException::class)
    private fun createLebiProductList(itemJsonList: JSONArray?): ArrayList<LebiStoreProduct> {
        if (itemJsonList == null) {
            throw JSONException("Invalid LebiStore product list")
        }

        val productList = arrayListOf<LebiStoreProduct>()
        for (i in 0 until itemJsonList.length()) {
            val itemJson = itemJsonList.getJSONObject(i)
            productList.add(LebiStoreProduct(itemJson.toString()))
        }

        return productList
    }

    override fun toString(): String {
        return "LebiStore ItemList Info: $originalJson"
    }
}
