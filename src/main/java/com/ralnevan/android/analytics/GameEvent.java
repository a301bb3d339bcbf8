/*
 * Builds a game-defined analytics event. It takes the common fields from EventBase, replaces the
 * class, source type and id with game values, and adds the payload and player status objects when
 * they are present.
 */
package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent extends EventBase {
    private String eventName = null;
    private JSONObject payload = null;
    private JSONObject playerStatus = null;

    public GameEvent(String eventName, JSONObject payload, JSONObject playerStatus) {
        super();
        this.eventName = eventName;
        this.payload = payload;
        this.playerStatus = playerStatus;
    }
    
    @Override
    protected final JSONObject toJson() {
        // Keys put below overwrite the same keys written by the base, so evcl, srcty and evid
        // change from the heartbeat values. The evid value is later cleaned by the reporter's
        // processors.
        JSONObject obj = super.toJson();
        
        try {
            obj.put("evcl", "GAME");      // event class is GAME
            obj.put("srcty", "GC");       // should be GC for game events
            obj.put("evid", eventName);
            if (payload != null) {
                obj.put("evpl", payload);    // event payload
            }
            if (playerStatus != null) {
                obj.put("plst", playerStatus);   // player status
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return obj;
    }

}
