/*
 * Asks the server for a library's team. The library goes in the POST body with both versions as 0,
 * and GetLibraryTeamResult reads the users array into profiles along with the team version. An
 * answer with an error leaves the empty list and a version of 0.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.UserProfileModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the profiles of everyone who works with a library, with the team version they belong to.
 */
public class MementoGetLibraryTeamCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryTeamCommand3.GetLibraryTeamResult, MementoLibraryAttrBase> {

    public MementoGetLibraryTeamCommand3(String authorization, String libUUID) {
        super(authorization, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "get_library_team3";
    }

    @Override
    protected GetLibraryTeamResult createResultInstance() {
        return new GetLibraryTeamResult();
    }

    public static class GetLibraryTeamResult extends MementoResultBase3 {
        private List<UserProfileModel3> mTeamUsers = new ArrayList<>();
        private long mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // Return early so that an error body without "users" does not throw.
            if (isHaveError()) {
                return;
            }

            // Arrays.asList makes a fixed-size list, so callers cannot add or remove users; a
            // missing "users" array throws JSONException.
            mTeamUsers = Arrays.asList(new Gson().fromJson(body.getJSONArray("users").toString(), UserProfileModel3[].class));
            // An answer without "team_version" reads as 0.
            mTeamVersion = body.optLong("team_version", 0);
        }

        public List<UserProfileModel3> getTeamUsers() {
            return mTeamUsers;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }
    }
}
