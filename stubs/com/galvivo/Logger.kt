// Stand-in for the platform SDK's public Logger.
package com.galvivo

import com.galvivo.logger.LoggerImpl

object Logger {
    @JvmStatic
    fun e(tag: String, msg: String) = LoggerImpl.e(tag, msg)
}
