// Stand-in for the platform SDK's Amazon device messaging push module interface.
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule

interface AmazonAdm : HiveModule {
    fun getHiveModuleName(): String = "AmazonAdm"
}
