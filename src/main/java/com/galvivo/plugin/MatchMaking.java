/*
 * Routes match-making requests from the engine to the com.galvivo.MatchMaking SDK and sends each
 * result back to the engine asynchronously. executeNative checks that an activity is available,
 * then posts work to its UI thread, where the method name selects one of three handlers. Each
 * handler reads its arguments from jsonParam and calls the SDK with a listener. That listener
 * builds a response from the ResultAPI and the original jsonParam and passes it, as a JSON string,
 * to callEngine for targetObject.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

public class MatchMaking {

    /**
     * Receives every asynchronous response, keyed by the caller's targetObject.
     */
    private final ICallEngine callEngine;


    public MatchMaking(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String requestMatchMaking(final String targetObject, final JSONObject jsonParam) {
        // opt getters never throw on missing keys, and point falls back to 0.
        String matchId = jsonParam.optString("matchId");
        int point = jsonParam.optInt("point", 0);
        String extraData = jsonParam.optString("extraData");
        com.galvivo.MatchMaking.requestMatchMaking(matchId, point, extraData, new com.galvivo.MatchMaking.MatchMakingDataListener() {
            @Override
            public void onMatchMakingData(ResultAPI resultAPI, com.galvivo.MatchMaking.MatchMakingData matchMakingData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                // If toJSON fails, or matchMakingData is null, the exception is swallowed and the
                // response is still sent, just without matchMakingData.
                try {
                    response.put("matchMakingData", matchMakingData.toJSON());
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        // The empty return is immediate; the real result only reaches the engine through the
        // listener above.
        return "";
    }

    public String getRequestingStatus(final String targetObject, final JSONObject jsonParam) {
        String matchId = jsonParam.optString("matchId");
        com.galvivo.MatchMaking.getRequestingStatus(matchId, new com.galvivo.MatchMaking.MatchMakingDataListener() {
            @Override
            public void onMatchMakingData(ResultAPI resultAPI, com.galvivo.MatchMaking.MatchMakingData matchMakingData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    response.put("matchMakingData", matchMakingData.toJSON());
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String deleteRequesting(final String targetObject, final JSONObject jsonParam) {
        String matchId = jsonParam.optString("matchId");
        com.galvivo.MatchMaking.deleteRequesting(matchId, new com.galvivo.MatchMaking.MatchMakingResultListener() {
            @Override
            public void onMatchMakingResult(ResultAPI resultAPI) {
                // Delete carries no data object, so only the result status and echoed parameters
                // are sent.
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Checked first so getRecentActivity is never reached without an initialized activity.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names matching none of the three branches are ignored, and the engine receives
                // no callback.
                if ("requestMatchMaking".equals(method)) {
                    requestMatchMaking(targetObject, jsonParam);
                } else if ("getRequestingStatus".equals(method)) {
                    getRequestingStatus(targetObject, jsonParam);
                } else if ("deleteRequesting".equals(method)) {
                    deleteRequesting(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
