// Stand-in for the platform SDK's HivePlugin: builds the response an engine call gets back.
package com.galvivo.plugin

import com.galvivo.ResultAPI
import org.json.JSONObject

object HivePlugin {
    /** The request's own fields (method, callback id...) with the call's result added. */
    @JvmStatic
    fun createResponse(resultAPI: ResultAPI, jsonParam: JSONObject): JSONObject =
        JSONObject(jsonParam.toString()).put("resultAPI", resultAPI.toJSON())
}
