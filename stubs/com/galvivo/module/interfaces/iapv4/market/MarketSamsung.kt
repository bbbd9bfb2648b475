// Stand-in for the platform SDK's Samsung Galaxy Store market module interface.
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

interface MarketSamsung : HiveModule {
    fun getHiveModuleName(): String = "MarketSamsung"
}
