// Stand-in for the platform SDK's QQ provider module interface.
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule

interface ProviderQq : HiveModule {
    fun getHiveModuleName(): String = "ProviderQq"

    fun login(activity: Activity, listener: AuthV4ProviderAdapter.ProviderLoginListener)
}
