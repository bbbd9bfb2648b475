// Stand-in for the platform SDK's SocialV4: social provider types and the providers that registered.
package com.galvivo

import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import java.util.concurrent.ConcurrentHashMap

object SocialV4 {
    enum class ProviderType { QQ }

    internal val providers = ConcurrentHashMap<ProviderType, SocialV4ProviderAdapter>()

    fun getProvider(type: ProviderType): SocialV4ProviderAdapter? = providers[type]
}
