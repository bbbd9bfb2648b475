// Stand-in for the platform SDK's HiveTheme.
package com.galvivo.core.configuration

enum class HiveTheme { HiveLight, HiveDark }
