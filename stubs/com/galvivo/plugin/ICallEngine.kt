// Stand-in for the platform SDK's ICallEngine: how a plug-in sends a message to the game engine.
package com.galvivo.plugin

fun interface ICallEngine {
    fun callEngine(targetObject: String, message: String)
}
