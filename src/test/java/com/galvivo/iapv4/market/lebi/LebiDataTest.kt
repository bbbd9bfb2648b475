/*
 * Checks the lebi market's JSON-backed data classes. Each constructor parses a string and throws
 * JSONException on blank or malformed input. Missing keys fall back to defaults, and a product
 * read from a list serializes back to the same JSON it came from.
 */
package com.galvivo.iapv4.market.lebi

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LebiDataTest {

    @Test
    fun blankOrMalformedJsonThrows() {
        // Constructor references to all four classes, each taking a JSON string; both a blank
        // string and an unterminated object must throw for every one.
        val parsers = listOf<(String) -> Any>(::LebiStoreItemList, ::LebiStoreProduct, ::LebiStoreBalance, ::LebiStorePurchaseInfo)
        for (parse in parsers) for (json in listOf(" ", "{x")) {
            assertThrows(JSONException::class.java) { parse(json) }
        }
        // A list element that is not an object throws, and so does a null purchase-info string.
        assertThrows(JSONException::class.java) { LebiStoreItemList("[1]") }
        assertThrows(JSONException::class.java) { LebiStorePurchaseInfo(null) }
    }

    @Test
    fun missingKeysFallBack() {
        val product = LebiStoreProduct("{}")
        // Product defaults are an empty id, zero lebi, zero usd and currency LEBI; balance totals
        // default to zero.
        assertEquals(listOf("", 0, 0.0, "LEBI"), listOf(product.billItemId, product.lebi, product.usd, product.marketCurrency))
        val balance = LebiStoreBalance("{}")
        assertEquals(listOf(0, 0, 0), listOf(balance.total, balance.real, balance.bonus))
        // A non-numeric tradeno falls back to 0 instead of throwing, and a missing item name to an
        // empty string.
        val info = LebiStorePurchaseInfo("""{"tradeno":"x"}""")
        assertEquals(0L, info.tradeNo)
        assertEquals("", info.itemName)
        assertTrue(LebiStoreItemList("[]").lebiStoreProductList.isEmpty())
    }

    @Test
    fun productJsonFeedsBack() {
        // marketPid comes from billitemid and marketPrice from lebi. Rewriting the product must
        // reproduce JSONObject's own rendering of the input, so every key listed here is kept.
        val json = """{"game_name":"g","lebi":60,"rmb":6.5,"usd":0.99,"billitemid":"a1","sale_status":"on","item_name":"n","item_name_en":"e","itemdiv":"d"}"""
        val product = LebiStoreItemList("[$json]").lebiStoreProductList.single()
        assertEquals(listOf("a1", 60), listOf(product.marketPid, product.marketPrice))
        assertEquals(JSONObject(json).toString(), LebiStoreProduct(product.toJSONObject().toString()).toJSONObject().toString())
    }
}
