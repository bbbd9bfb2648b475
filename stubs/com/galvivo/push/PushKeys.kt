// Stand-in for the platform SDK's PushKeys (Property keys of push registration ids).
package com.galvivo.push

object PushKeys {
    const val REGID_AMAZON = "REGID_AMAZON"
}
