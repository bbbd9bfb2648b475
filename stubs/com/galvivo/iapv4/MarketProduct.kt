// Stand-in for the platform SDK's MarketProduct (a market's own product record).
package com.galvivo.iapv4

import org.json.JSONObject

abstract class MarketProduct {
    var marketPid: String = ""
    var marketCurrency: String = ""
    var marketPrice: Number = 0
    var marketTitle: String = ""
    var marketDescription: String = ""

    abstract fun toJSONObject(): JSONObject
}
