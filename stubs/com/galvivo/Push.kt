// Stand-in for the platform SDK's Push (log tag).
package com.galvivo

object Push {
    const val TAG = "Push"
}
