// Stand-in for the platform SDK's IapV4Module: a module that brings a market.
package com.galvivo.iapv4

import com.galvivo.module.HiveModule

interface IapV4Module : HiveModule {
    fun getMarketModuleInstance(): BaseMarketAPI
}
