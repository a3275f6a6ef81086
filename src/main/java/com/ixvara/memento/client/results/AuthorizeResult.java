package com.ixvara.memento.client.results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the sign-in command: the session id that later commands send, the account's username
 * (the login may have been an email) and whether the account moderates the template catalog.
 */
public class AuthorizeResult extends MementoResultBase {

    /**
     * All three fields stay null or false until setBody runs.
     */
    private String sessionId;
    private String username;
    private boolean moderator;

    @Override
    public void setBody(JSONObject body) throws JSONException {
        // "session" and "user" are required, and getString throws JSONException without them.
        // "moderator" is optional and reads false.
        sessionId = body.getString("session");
        username = body.getString("user");
        moderator = body.optBoolean("moderator", false);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isModerator() {
        return moderator;
    }
}
