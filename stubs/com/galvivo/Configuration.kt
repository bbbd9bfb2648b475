// Stand-in for the platform SDK's public Configuration.
package com.galvivo

object Configuration {
    var useLog: Boolean = false
}
