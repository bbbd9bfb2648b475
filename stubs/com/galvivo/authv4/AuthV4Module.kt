// Stand-in for the platform SDK's AuthV4Module: a module that brings a sign-in provider.
package com.galvivo.authv4

import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule

interface AuthV4Module : HiveModule {
    fun getProviderModuleInstance(): AuthV4ProviderAdapter
}
