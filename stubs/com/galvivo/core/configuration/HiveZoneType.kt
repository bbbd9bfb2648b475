// Stand-in for the platform SDK's HiveZoneType.
package com.galvivo.core.configuration

enum class HiveZoneType { TEST, SANDBOX, REAL }
