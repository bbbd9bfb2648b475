/*
 * Drives the match-making plugin through executeNative and reads each reply from
 * UnityPlayer.sentMessages, where entry 0 is the target object and entry 2 the JSON payload. Each
 * test runs with the game activity started; the last test shows that with no live activity the
 * plugin sends nothing.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MatchMakingTest {
    private final MatchMaking plugin = new MatchMaking(UnityCallEngine.INSTANCE);
    private ActivityController<?> game;

    @Before
    public void start() {
        UnityPlayer.sentMessages.clear();
        game = Game.start();
    }

    @After
    public void close() {
        if (game != null) game.pause().stop().destroy();
    }

    private JSONObject call(String method, String json) throws Exception {
        UnityPlayer.sentMessages.clear();
        plugin.executeNative(method, "MatchTarget", new JSONObject(json));
        // The list is cleared first, so exactly one message must come from this call alone and not
        // from start-up or an earlier call.
        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("MatchTarget", sent[0]);
        return new JSONObject(sent[2]);
    }

    @Test
    public void requestStatusAndDelete() throws Exception {
        String req = "{\"matchId\":\"m1\",\"point\":7,\"extraData\":\"lvl3\"}";
        JSONObject requested = call("requestMatchMaking", req);
        assertEquals("Success", requested.getJSONObject("resultAPI").getString("code"));
        JSONObject data = requested.getJSONObject("matchMakingData");
        assertEquals("m1", data.getString("matchId"));
        assertEquals(7, data.getInt("point"));
        assertEquals("lvl3", data.getString("extraData"));
        // Status must echo the stored request exactly; the two are compared as serialized strings,
        // so keys and values must match what requestMatchMaking returned.
        assertEquals(data.toString(), call("getRequestingStatus", req).getJSONObject("matchMakingData").toString());

        assertEquals("Success", call("deleteRequesting", req).getJSONObject("resultAPI").getString("code"));
        JSONObject gone = call("getRequestingStatus", req);
        assertEquals("MatchMakingNotRequested", gone.getJSONObject("resultAPI").getString("code"));
        assertFalse(gone.has("matchMakingData"));
    }

    @Test
    public void missingPointAndMatchIdDefault() throws Exception {
        // A missing matchId comes back as an empty string and a missing point as 0.
        JSONObject data = call("requestMatchMaking", "{\"extraData\":\"x\"}").getJSONObject("matchMakingData");
        assertEquals("", data.getString("matchId"));
        assertEquals(0, data.getInt("point"));
        // Removes the request made above, as requestStatusAndDelete does, so nothing stays
        // requested.
        call("deleteRequesting", "{}");
    }

    @Test
    public void unknownMethodOrNoActivityDeliversNothing() throws Exception {
        // An unknown method gets no reply at all, not an error message.
        plugin.executeNative("leaveMatch", "MatchTarget", new JSONObject());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        // Nulling the field keeps close() from destroying the activity a second time.
        game.pause().stop().destroy();
        game = null;
        UnityPlayer.sentMessages.clear();
        // With the activity gone, even a valid request sends nothing.
        plugin.executeNative("requestMatchMaking", "MatchTarget", new JSONObject("{\"matchId\":\"m2\"}"));
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }
}
