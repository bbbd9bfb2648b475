// Stand-in for the platform SDK's core Configuration (zone and UI theme in force).
package com.galvivo.core

import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType

object Configuration {
    var zone: HiveZoneType = HiveZoneType.REAL
    var hiveTheme: HiveTheme = HiveTheme.HiveLight
}
