// Stand-in for the platform SDK's common module interface (what HiveModuleManager registers).
package com.galvivo.module

interface HiveModule {
    fun getVersionInfo(): Map<String, String>
}
