// Stand-in for the platform SDK's AuthV4 (sign-in provider types and log tag).
package com.galvivo

object AuthV4 {
    const val TAG = "AuthV4"

    enum class ProviderType { QQ, VK }
}
