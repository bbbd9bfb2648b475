// Stand-in for the platform SDK's Unity-engine bridge: the ICallEngine it hands to engine-call plug-ins sends
// their response to Unity's target object through UnityPlayer.UnitySendMessage.
package com.galvivo.plugin

import com.unity3d.player.UnityPlayer

object UnityCallEngine : ICallEngine {
    override fun callEngine(targetObject: String, message: String) =
        UnityPlayer.UnitySendMessage(targetObject, "CallEngine", message)
}
