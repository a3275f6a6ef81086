/*
 * Fetches the users under the current account through a GET with no parameters of its own.
 * SlaveUsersResult reads the 200 response with Gson into lists of SlaveUser and UserGroupModel3, a
 * UserStorageModel3 and an optional count of remaining users. SlaveUser maps short JSON keys to
 * its fields and can turn itself into a UserProfileModel3.
 */
package com.ixvara.memento.client.commands;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetSlaveUsersCommand extends MementoCommandWithAuthorizeBase<MementoGetSlaveUsersCommand.SlaveUsersResult> {

    public MementoGetSlaveUsersCommand(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_slave_users";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    protected SlaveUsersResult createResultInstance() {
        return new SlaveUsersResult();
    }

    public static class SlaveUsersResult extends MementoResultBase {
        /**
         * Start as empty lists so the getters return non-null values before a body is parsed.
         */
        private List<SlaveUser> users = new ArrayList<>();
        private List<UserGroupModel3> groups = new ArrayList<UserGroupModel3>();
        private UserStorageModel3 storage;
        private Integer leftSlaveUser;

        @Override
        public boolean haveResponseBody(int responseCode) {
            // Only a 200 reply has its body read; any other status leaves the fields at their
            // defaults.
            return responseCode == 200;
        }

        @Override
        public void setBody(JSONObject body) throws JSONException {
            Gson gson = new Gson();
            // The "users", "groups" and "storage" keys are required, since getJSONArray and
            // getJSONObject throw JSONException when a key is missing. Arrays.asList returns
            // fixed-size lists, so adding to or removing from getUsers or getGroups after parsing
            // throws UnsupportedOperationException.
            users = Arrays.asList(gson.fromJson(body.getJSONArray("users").toString(), SlaveUser[].class));
            groups = Arrays.asList(gson.fromJson(body.getJSONArray("groups").toString(), UserGroupModel3[].class));
            storage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // Null, not zero, when the reply has no "left_users" key.
            leftSlaveUser = body.has("left_users") ? body.getInt("left_users") : null;
        }

        public Integer getLeftSlaveUser() {
            return leftSlaveUser;
        }

        public List<SlaveUser> getUsers() {
            return users;
        }

        public UserStorageModel3 getStorage() {
            return storage;
        }

        public List<UserGroupModel3> getGroups() {
            return groups;
        }
    }

    public static class SlaveUser implements ITitledObject {
        public SlaveUser(String login, String email) {
            this.login = login;
            this.email = email;
        }

        /**
         * Gson builds instances through this constructor, so when a reply omits "g" the groups
         * field keeps its empty list.
         */
        public SlaveUser() {
        }

        /**
         * Gson matches these one-letter JSON keys to the fields: "l" login, "e" email, "d" deleted
         * flag, "a" avatar, "n" full name, "g" group ids.
         */
        @SerializedName("l")
        private String login;

        @SerializedName("e")
        private String email;

        @SerializedName("d")
        private boolean deleted;

        @SerializedName("a")
        private String avatar;

        @SerializedName("n")
        private String fullName;

        @SerializedName("g")
        private List<Long> groups = new ArrayList<>();

        public void setGroups(List<Long> groups) {
            this.groups = groups;
        }

        public List<Long> getGroups() {
            return groups;
        }

        public String getLogin() {
            return login;
        }

        public String getEmail() {
            return email;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public SlaveUser setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public SlaveUser setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public String getTitle() {
            // The login doubles as the display title.
            return login;
        }

        public UserProfileModel3 getProfile() {
            // Builds a new profile on each call from login, full name, avatar and email; the
            // deleted flag and the group ids are not carried over.
            UserProfileModel3 profile = new UserProfileModel3();
            profile.setUsername(login);
            profile.setName(fullName);
            profile.setAvatar(avatar);
            profile.setEmail(email);
            return profile;
        }
    }
}
