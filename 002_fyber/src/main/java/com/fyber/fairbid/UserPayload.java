/*
 * Builds a JSON payload that holds the current user id, and shares a date format set to UTC and
 * the US locale.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPayload {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final JSONObject json = new JSONObject();

    /**
     * The user_id key is always written: the id string when one is set, otherwise JSONObject.NULL,
     * so with no user id the JSON reads user_id: null.
     */
    public UserPayload() {
        String userId = UserInfo.getUserId();
        if (userId != null) {
            try {
                json.put("user_id", userId);
            } catch (JSONException ignored) {
            }
            return;
        }

        try {
            json.put("user_id", JSONObject.NULL);
        }
        catch(JSONException ignored){
        }
    }
}
