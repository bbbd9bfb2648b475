// Stand-in for the platform SDK's ModuleCheckName (names in a module's version info).
package com.galvivo.module

object ModuleCheckName {
    const val Hive_Authv4_Qq = "Hive_Authv4_Qq"
    const val Tencent_Connect_Common = "Tencent_Connect_Common"
    const val hive_Iapv4_Samsung = "hive_Iapv4_Samsung"
    const val samsung_Sdk_Iap = "samsung_Sdk_Iap"
    const val hive_Iapv4_Lebi = "hive_Iapv4_Lebi"
    const val Hive_Push_Amazon_Adm = "Hive_Push_Amazon_Adm"
}
