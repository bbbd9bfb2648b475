// Stand-in for the platform SDK's MatchMaking and its game server: in-process, keeping each requested match
// until it is deleted.
package com.galvivo

import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object MatchMaking {

    class MatchMakingData(
        val matchId: String,
        val accountUuid: String,
        val point: Int,
        val extraData: String,
        val requestStatus: String,
        val requestTimeUtc: Long
    ) {
        fun toJSON(): JSONObject = JSONObject()
            .put("matchId", matchId)
            .put("accountUuid", accountUuid)
            .put("point", point)
            .put("extraData", extraData)
            .put("requestStatus", requestStatus)
            .put("requestTimeUtc", requestTimeUtc)
    }

    fun interface MatchMakingDataListener {
        fun onMatchMakingData(result: ResultAPI, matchMakingData: MatchMakingData?)
    }

    fun interface MatchMakingResultListener {
        fun onMatchMakingResult(result: ResultAPI)
    }

    private val requests = ConcurrentHashMap<String, MatchMakingData>()

    @JvmStatic
    fun requestMatchMaking(matchId: String, point: Int, extraData: String, listener: MatchMakingDataListener) {
        val data = MatchMakingData(matchId, HiveLifecycle.account.accountUuid, point, extraData, "requested", System.currentTimeMillis())
        requests[matchId] = data
        listener.onMatchMakingData(ResultAPI(), data)
    }

    @JvmStatic
    fun getRequestingStatus(matchId: String, listener: MatchMakingDataListener) {
        val data = requests[matchId]
        if (data == null) {
            listener.onMatchMakingData(ResultAPI(-1, ResultAPI.Code.MatchMakingNotRequested, "no request for matchId $matchId"), null)
        } else {
            listener.onMatchMakingData(ResultAPI(), data)
        }
    }

    @JvmStatic
    fun deleteRequesting(matchId: String, listener: MatchMakingResultListener) {
        if (requests.remove(matchId) == null) {
            listener.onMatchMakingResult(ResultAPI(-1, ResultAPI.Code.MatchMakingNotRequested, "no request for matchId $matchId"))
        } else {
            listener.onMatchMakingResult(ResultAPI())
        }
    }
}
