// Stand-in for the platform SDK's PushImpl: the remote push instances the modules add, and the platform's
// push registration (in-process: the token registered for each push type, with the account it belongs to).
package com.galvivo.push

import java.util.concurrent.ConcurrentHashMap

object PushImpl {

    enum class RemotePushType(val regIdKey: String) {
        ADM(PushKeys.REGID_AMAZON)
    }

    class Registration(val token: String, val accountUuid: String, val reason: String)

    private val instances = ConcurrentHashMap<RemotePushType, BaseRemotePush>()
    private val registrations = ConcurrentHashMap<RemotePushType, Registration>()

    fun addRemotePushInstance(instance: BaseRemotePush) {
        instances[instance.remotePushType] = instance
    }

    fun getRemotePushInstance(type: RemotePushType): BaseRemotePush? = instances[type]

    internal fun remotePushInstances(): Collection<BaseRemotePush> = instances.values

    internal fun register(type: RemotePushType, registration: Registration) {
        registrations[type] = registration
    }

    fun getRegistration(type: RemotePushType): Registration? = registrations[type]
}
